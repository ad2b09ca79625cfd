package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.FamiliaProfesional;
import com.lanromex.fctmongo.repository.FamiliaProfesionalRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FamiliaProfesionalService {

    private final FamiliaProfesionalRepository repository;

    // Inyección de dependencias por constructor
    public FamiliaProfesionalService(FamiliaProfesionalRepository repository) {
        this.repository = repository;
    }

    // 1. CREAR / ACTUALIZAR (Save)
    public FamiliaProfesional guardar(FamiliaProfesional familia) {
        return repository.save(familia);
    }

    // 2. LEER TODAS (FindAll)
    public List<FamiliaProfesional> obtenerTodas() {
        return repository.findAll();
    }

    // 3. LEER UNA POR ID (FindById)
    public FamiliaProfesional obtenerPorId(String id) {
        // An unknown id throws RuntimeException with the id in its message, unlike EmpresaService,
        // which returns null.
        return repository.findById(id)
                .orElseThrow(() -> new RuntimeException("Familia profesional no encontrada con ID: " + id));
    }

    // 4. ELIMINAR (Delete)
    public void eliminar(String id) {
        repository.deleteById(id);
    }
}
