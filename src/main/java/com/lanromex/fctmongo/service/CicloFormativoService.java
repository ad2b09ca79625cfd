/*
 * Passes save, list, lookup and delete calls for ciclos formativos straight to the repository,
 * with no validation of its own.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.CicloFormativo;
import com.lanromex.fctmongo.repository.CicloFormativoRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class CicloFormativoService {

    private final CicloFormativoRepository repository;

    /**
     * Unlike the other lookups in this layer, a missing ID is not an error here. The caller gets
     * an empty Optional and must handle it.
     */
    public Optional<CicloFormativo> obtenerPorId(String id) {
        return repository.findById(id);
    }

    public CicloFormativoService(CicloFormativoRepository repository) {
        this.repository = repository;
    }

    public CicloFormativo guardar(CicloFormativo ciclo) {
        return repository.save(ciclo);
    }

    public List<CicloFormativo> obtenerTodos() {
        return repository.findAll();
    }

    public void eliminar(String id) {
        repository.deleteById(id);
    }
}
