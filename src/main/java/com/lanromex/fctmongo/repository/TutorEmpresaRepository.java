package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.TutorEmpresa;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * The single-result lookups throw if several tutors match; findByEmpresaId returns an empty list
 * instead.
 */
@Repository
public interface TutorEmpresaRepository extends MongoRepository<TutorEmpresa, String> {

    // Buscar todos los tutores de una empresa
    List<TutorEmpresa> findByEmpresaId(String empresaId);

    // Buscar tutor por DNI
    Optional<TutorEmpresa> findByDni(String dni);

    // Buscar por nombre y apellidos
    Optional<TutorEmpresa> findByNombreAndApellidos(String nombre, String apellidos);
}
