/*
 * Thin pass-through over ProfesorRepository: saving, listing, fetching by id and deleting Profesor
 * documents, each in a single repository call with no extra checks.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.Profesor;
import com.lanromex.fctmongo.repository.ProfesorRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProfesorService {

    private final ProfesorRepository repository;

    public ProfesorService(ProfesorRepository repository) {
        this.repository = repository;
    }

    public Profesor guardar(Profesor profesor) {
        return repository.save(profesor);
    }

    public List<Profesor> obtenerTodos() {
        return repository.findAll();
    }

    public Profesor obtenerPorId(String id) {
        // An id that matches nothing throws NoSuchElementException from Optional.orElseThrow(),
        // with no custom message.
        return repository.findById(id).orElseThrow();
    }

    public void eliminar(String id) {
        repository.deleteById(id);
    }

}
