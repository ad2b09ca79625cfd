/*
 * Adds to inherited CRUD a lookup listing ResultadoAprendizaje documents whose ciclo equals the
 * argument exactly.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.ResultadoAprendizaje;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ResultadoAprendizajeRepository extends MongoRepository<ResultadoAprendizaje, String> {
    List<ResultadoAprendizaje> findByCiclo(String ciclo);
}
