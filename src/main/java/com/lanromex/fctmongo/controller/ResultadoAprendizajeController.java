/*
 * Serves the learning-outcome catalogue under /api/resultados-aprendizaje and delegates every
 * operation to ResultadoAprendizajeService. Reads can be narrowed by an optional ciclo query
 * parameter. Creation clears the id and update takes it from the URL, so both reach the same
 * guardar call, and the id alone decides between insert and overwrite. Reads and writes answer
 * 200, and deletion answers 204.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.ResultadoAprendizaje;
import com.lanromex.fctmongo.service.ResultadoAprendizajeService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/resultados-aprendizaje")
@CrossOrigin(origins = "*")
public class ResultadoAprendizajeController {

    private final ResultadoAprendizajeService service;

    // =========================================================================
    // ✅ LEER CATÁLOGO: Manejo de casos con y sin filtrado
    // =========================================================================
    @GetMapping
    public ResponseEntity<List<ResultadoAprendizaje>> listarTodos(@RequestParam(required = false) String ciclo) {
        // Si ciclo viene null o en blanco se devuelven todos
        if (ciclo != null && !ciclo.isBlank()) {
            // Example: ?ciclo=DAM uses the filtered query, while ?ciclo= or a value made only of
            // spaces falls through to the full list.
            return ResponseEntity.ok(service.obtenerPorCiclo(ciclo));
        }
        return ResponseEntity.ok(service.obtenerTodos());
    }

    @GetMapping("/{id}")
    public ResponseEntity<ResultadoAprendizaje> obtenerPorId(@PathVariable String id) {
        // No 404 is produced here; the status depends only on what the service returns or throws.
        return ResponseEntity.ok(service.obtenerPorId(id));
    }

    // =========================================================================
    // ✅ CREAR RA: Forzamos id null
    // =========================================================================
    @PostMapping
    public ResponseEntity<ResultadoAprendizaje> crear(@RequestBody ResultadoAprendizaje ra) {
        ra.setId(null); // Dejamos que Mongo genere el ObjectId nativo
        // Creation answers 200, unlike the teacher and tutor controllers, which answer 201 for the
        // same operation.
        return ResponseEntity.ok(service.guardar(ra));
    }

    @PutMapping("/{id}")
    public ResponseEntity<ResultadoAprendizaje> actualizar(@PathVariable String id, @RequestBody ResultadoAprendizaje ra) {
        // The URL id takes precedence over any id in the body, so the save targets the addressed
        // document.
        ra.setId(id);
        return ResponseEntity.ok(service.guardar(ra));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminar(@PathVariable String id) {
        service.eliminar(id);
        // A 204 with an empty body is sent whenever the service call completes without throwing.
        return ResponseEntity.noContent().build();
    }

    /**
     * Constructor injection of the single service dependency used by every endpoint.
     */
    public ResultadoAprendizajeController(final ResultadoAprendizajeService service) {
        this.service = service;
    }
}
