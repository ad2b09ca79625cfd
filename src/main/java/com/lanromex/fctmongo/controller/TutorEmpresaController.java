/*
 * Provides create, read, update and delete endpoints for company tutors under /api/tutores, open
 * to any origin, with every call delegated to TutorEmpresaService. Besides lookup by tutor id,
 * tutors can be listed by their company's id through a nested path. Creation answers 201. Update
 * forces the URL id onto the body before the same save, and deletion answers 204.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.TutorEmpresa;
import com.lanromex.fctmongo.service.TutorEmpresaService;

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
// Esta anotación es la pieza clave que habilita la escucha de peticiones (GET, POST, PUT, DELETE)
@RestController
@RequestMapping("/api/tutores")
public class TutorEmpresaController {

    private final TutorEmpresaService service;

    public TutorEmpresaController(TutorEmpresaService service) {
        this.service = service;
    }

    @GetMapping
    public ResponseEntity<List<TutorEmpresa>> listar() {
        return ResponseEntity.ok(service.obtenerTodos());
    }

    @GetMapping("/{id}")
    public ResponseEntity<TutorEmpresa> obtenerPorId(@PathVariable String id) {
        // Returns 200 with the service result; this controller never builds a 404 itself.
        return ResponseEntity.ok(service.obtenerPorId(id));
    }

    @GetMapping("/empresa/{empresaId}")
    public ResponseEntity<List<TutorEmpresa>> listarPorEmpresa(@PathVariable String empresaId) {
        // Example: GET /api/tutores/empresa/e1 passes e1 to the service and returns its list with
        // 200.
        return ResponseEntity.ok(service.obtenerPorEmpresa(empresaId));
    }

    // Ruta para crear tutores nuevos
    @PostMapping
    public ResponseEntity<TutorEmpresa> crear(@RequestBody TutorEmpresa tutor) {
        return new ResponseEntity<>(service.guardar(tutor), HttpStatus.CREATED);
    }

    // Ruta para modificar tutores ya existentes
    @PutMapping("/{id}")
    public ResponseEntity<TutorEmpresa> actualizar(@PathVariable String id, @RequestBody TutorEmpresa tutor) {
        // Overwrites any body id with the path id, so the save applies to the tutor named in the
        // URL.
        tutor.setId(id);
        return ResponseEntity.ok(service.guardar(tutor));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminar(@PathVariable String id) {
        // No existence check is made here; the 204 is sent whenever the service call returns
        // normally.
        service.eliminar(id);
        return ResponseEntity.noContent().build();
    }
}
