/*
 * Adds exact-match lookups for Profesor documents, by DNI or by the nombre and apellidos pair.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.Profesor;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProfesorRepository extends MongoRepository<Profesor, String> {

    // Búsqueda por DNI
    Optional<Profesor> findByDni(String dni);

    // Búsqueda por nombre y apellidos
    Optional<Profesor> findByNombreAndApellidos(String nombre, String apellidos);
}
