/*
 * Declares Empresa lookups used in place of raw queries: exact match by CIF or name, a CIF
 * existence check, and paged substring searches.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.Empresa;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmpresaRepository extends MongoRepository<Empresa, String> {

    // ✅ Búsqueda por coincidencia exacta de CIF
    Optional<Empresa> findByCif(String cif);

    // ✅ Búsqueda por coincidencia exacta de nombre
    Optional<Empresa> findByNombre(String nombre);
    
    /**
     * Counts matches without loading the document, returning true if at least one has this CIF.
     */
    boolean existsByCif(String cif);
    
    /**
     * Case-insensitive substring match on nombre; Pageable sets page size, number and sort.
     */
    Page<Empresa> findByNombreContainingIgnoreCase(String nombre, Pageable pageable);
    Page<Empresa> findByCifContainingIgnoreCase(String cif, Pageable pageable);

}
