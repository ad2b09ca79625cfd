/*
 * Manages TutorEmpresa documents through the repository. It stamps a registration timestamp on the
 * first save and otherwise hands listing, lookup by company, lookup by id and deletion straight to
 * the repository.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.TutorEmpresa;
import com.lanromex.fctmongo.repository.TutorEmpresaRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TutorEmpresaService {

    private final TutorEmpresaRepository repository;

    public TutorEmpresaService(TutorEmpresaRepository repository) {
        this.repository = repository;
    }

    public TutorEmpresa guardar(TutorEmpresa tutor) {
        // Only a tutor with no id yet (treated as new) and no fechaAlta gets the current time.
        // Updates, and callers that supply their own fechaAlta, keep the value they already have.
        if (tutor.getId() == null && tutor.getFechaAlta() == null) {
            tutor.setFechaAlta(LocalDateTime.now());
        }
        return repository.save(tutor);
    }

    public List<TutorEmpresa> obtenerTodos() {
        return repository.findAll();
    }

    public List<TutorEmpresa> obtenerPorEmpresa(String empresaId) {
        return repository.findByEmpresaId(empresaId);
    }

    public TutorEmpresa obtenerPorId(String id) {
        return repository.findById(id).orElseThrow(() ->
                new RuntimeException("Tutor de empresa no encontrado con ID: " + id));
    }

    public void eliminar(String id) {
        repository.deleteById(id);
    }
}
