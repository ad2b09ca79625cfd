/*
 * Exposes teacher records over HTTP under /api/profesores and accepts requests from any origin.
 * Listing and saving go through ProfesorService. Lookups by id and deletions call
 * ProfesorRepository directly, so those paths share no service logic. Create and update end in the
 * same save call, and update differs only in forcing the URL id onto the body first. Deletion
 * checks that the record exists before removing it, and it turns any exception into a 500 response
 * that carries the exception's message.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.Profesor;
import com.lanromex.fctmongo.repository.ProfesorRepository;
import com.lanromex.fctmongo.service.ProfesorService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/profesores")
public class ProfesorController {

    /**
     * Used only for listing and saving; reads by id and deletes bypass it.
     */
    private final ProfesorService profesorService;
    
    /**
     * Queried directly for the id lookup, the existence check and the physical delete.
     */
    private final ProfesorRepository profesorRepository;

    public ProfesorController(ProfesorService profesorService, ProfesorRepository profesorRepository) {
        this.profesorService = profesorService;
        this.profesorRepository = profesorRepository;
    }

    @GetMapping
    public ResponseEntity<List<Profesor>> listar() {
        return ResponseEntity.ok(profesorService.obtenerTodos());
    }

    @GetMapping("/{id}")
    public ResponseEntity<Profesor> obtenerPorId(@PathVariable String id) {
        // An empty Optional becomes a 404 with no body, and a found document comes back with 200.
        return profesorRepository.findById(id)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    @PostMapping
    public ResponseEntity<Profesor> crear(@RequestBody Profesor profesor) {
        // Answers 201 with whatever the service returns, including any id it assigned during the
        // save.
        return new ResponseEntity<>(profesorService.guardar(profesor), HttpStatus.CREATED);
    }

    @PutMapping("/{id}")
    public ResponseEntity<Profesor> actualizar(@PathVariable String id, @RequestBody Profesor profesor) {
        System.out.println("🔄 [MONGO] Petición de actualización para Profesor ID: " + id);
        // The path id overwrites any id in the body, so PUT /api/profesores/abc saves under abc
        // whatever the body said; no existence check is made before saving.
        profesor.setId(id);
        Profesor profesorActualizado = profesorService.guardar(profesor);
        return ResponseEntity.ok(profesorActualizado);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<String> eliminar(@PathVariable String id) {
        // Printed before the try, so the request is logged even when the existence check throws.
        System.out.println("🗑️ [MONGO] Petición de borrado físico para Profesor ID: " + id);
        
        try {
            // Comprobamos si el profesor realmente existe en la base de datos
            boolean existe = profesorRepository.existsById(id);
            
            // Checking first lets a missing id produce a 404 with an explanatory message instead
            // of a 200.
            if (!existe) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("El profesor con ID " + id + " no existe en el sistema.");
            }

            // Si existe, lo borramos permanentemente
            profesorRepository.deleteById(id);
            
            System.out.println("✅ [MONGO] Profesor " + id + " borrado con éxito.");
            return ResponseEntity.ok("Profesor eliminado correctamente.");
            
        } catch (Exception e) {
            // Any exception from the check or the delete lands here, and its message is copied
            // into the 500 body.
            System.err.println("❌ Fallo crítico borrando profesor: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error interno en el servidor al intentar eliminar al profesor: " + e.getMessage());
        }
    }
}
