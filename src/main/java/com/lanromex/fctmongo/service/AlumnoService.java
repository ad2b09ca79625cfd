/*
 * Thin service over the alumno repository: each method passes one save, list, lookup or
 * delete-by-ID call straight through, with no checks of its own.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.repository.AlumnoRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AlumnoService {

    private final AlumnoRepository repository;

    public AlumnoService(AlumnoRepository repository) {
        this.repository = repository;
    }

    public Alumno guardar(Alumno alumno) {
        return repository.save(alumno);
    }

    public List<Alumno> obtenerTodos() {
        return repository.findAll();
    }
    
    public Alumno obtenerPorId(String id) {
        // An unknown ID raises a RuntimeException whose message includes that ID, so callers never
        // receive null here.
        return repository.findById(id).orElseThrow(() -> new RuntimeException("Alumno no encontrado con ID: " + id));
    }

    public void eliminar(String id) {
        repository.deleteById(id);
    }
}
