/*
 * Declares lookups for Convenio documents: exact match and existence by numeroAcuerdo, a
 * numbers-only projection, the last record by id, and paged case-insensitive substring searches.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.Convenio;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConvenioRepository extends MongoRepository<Convenio, String> {
    Optional<Convenio> findByNumeroAcuerdo(String numeroAcuerdo);
    
    /**
     * The empty filter matches every document, and the projection drops _id, so each returned
     * Convenio has only numeroAcuerdo set.
     */
    @Query(value = "{}", fields = "{ 'numeroAcuerdo' : 1, '_id' : 0 }")
    List<Convenio> findAllNumeroAcuerdoOnly();
    
    /**
     * Sorts by id descending and takes one; empty Optional when the collection has none.
     */
    Optional<Convenio> findFirstByOrderByIdDesc();
    
    boolean existsByNumeroAcuerdo(String numeroAcuerdo);
    
    Page<Convenio> findByNumeroAcuerdoContainingIgnoreCase(String numeroAcuerdo, Pageable pageable);
    /**
     * The underscore forces the nested path empresa.nombre, not the flat field empresaNombre.
     */
    Page<Convenio> findByEmpresa_NombreContainingIgnoreCase(String nombre, Pageable pageable);
    /**
     * Containing with IgnoreCase becomes a case-insensitive substring match, returned one page at
     * a time.
     */
    Page<Convenio> findByCursoAcademicoContainingIgnoreCase(String cursoAcademico, Pageable pageable);
}
