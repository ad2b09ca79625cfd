/*
 * Hands create, read, update and delete of ResultadoAprendizaje documents to the repository, plus
 * a lookup filtered by ciclo. Lombok's @AllArgsConstructor generates the constructor that Spring
 * uses to inject the single final repository field.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.ResultadoAprendizaje;
import com.lanromex.fctmongo.repository.ResultadoAprendizajeRepository;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ResultadoAprendizajeService {

    private final ResultadoAprendizajeRepository repository;

    public List<ResultadoAprendizaje> obtenerTodos() {
        return repository.findAll();
    }

    public ResultadoAprendizaje obtenerPorId(String id) {
        // A missing id raises a plain RuntimeException whose message carries the id.
        return repository.findById(id)
                .orElseThrow(() -> new RuntimeException("Resultado de Aprendizaje no encontrado con ID: " + id));
    }

    public ResultadoAprendizaje guardar(ResultadoAprendizaje ra) {
        return repository.save(ra);
    }

    public void eliminar(String id) {
        repository.deleteById(id);
    }

    public List<ResultadoAprendizaje> obtenerPorCiclo(String ciclo) {
        return repository.findByCiclo(ciclo);
    }
}
