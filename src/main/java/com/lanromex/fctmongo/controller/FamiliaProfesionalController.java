/*
 * Provides REST endpoints for professional families under /api/familias and delegates every
 * operation to FamiliaProfesionalService, wrapping the results in ResponseEntity with explicit
 * status codes. Create and update both call service.guardar. Update differs only in first
 * overwriting the body's id with the one from the URL.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.FamiliaProfesional;
import com.lanromex.fctmongo.service.FamiliaProfesionalService;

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

@RestController
@RequestMapping("/api/familias")
@CrossOrigin(origins = "*")
public class FamiliaProfesionalController {

    private final FamiliaProfesionalService service;

    public FamiliaProfesionalController(FamiliaProfesionalService service) {
        this.service = service;
    }

    // 1. Traer todas las familias profesionales
    @GetMapping
    public ResponseEntity<List<FamiliaProfesional>> listar() {
        return ResponseEntity.ok(service.obtenerTodas());
    }

    // 2. Traer una familia por su ID
    @GetMapping("/{id}")
    public ResponseEntity<FamiliaProfesional> obtenerPorId(@PathVariable String id) {
        // Always answers 200 with whatever the service returns. If the service gives null for an
        // unknown id, the client gets 200 with an empty body rather than 404.
        return ResponseEntity.ok(service.obtenerPorId(id));
    }

    // 3. Guardar o crear una nueva familia profesional
    @PostMapping
    public ResponseEntity<FamiliaProfesional> crear(@RequestBody FamiliaProfesional familia) {
        return new ResponseEntity<>(service.guardar(familia), HttpStatus.CREATED);
    }

    // 4. Actualizar familia profesional existente
    @PutMapping("/{id}")
    public ResponseEntity<FamiliaProfesional> actualizar(@PathVariable String id, @RequestBody FamiliaProfesional familia) {
        // The URL id replaces any id in the body, so guardar always receives the id of the
        // targeted path.
        familia.setId(id);
        return ResponseEntity.ok(service.guardar(familia));
    }

    // 5. Eliminar familia profesional
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminar(@PathVariable String id) {
        service.eliminar(id);
        // 204 No Content is returned only after eliminar completes. An exception from eliminar is
        // not caught here.
        return ResponseEntity.noContent().build();
    }
}
