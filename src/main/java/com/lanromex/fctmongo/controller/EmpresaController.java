package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.Empresa;
import com.lanromex.fctmongo.repository.EmpresaRepository;
import com.lanromex.fctmongo.service.EmpresaService;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/empresas")
@CrossOrigin(origins = "*") // Evita problemas de CORS con Angular
public class EmpresaController {

    private final EmpresaService empresaService;
    private final EmpresaRepository empresaRepository;
    public EmpresaController(EmpresaService empresaService,EmpresaRepository empresaRepository) {
        this.empresaService = empresaService;
        this.empresaRepository = empresaRepository;
    }

    @GetMapping
    public ResponseEntity<List<Empresa>> listar() {
        return ResponseEntity.ok(empresaService.obtenerTodas());
    }
    // Endpoint paginado para el buscador de Angular
    @GetMapping("/listar")
    public ResponseEntity<Page<Empresa>> listarEmpresas(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(required = false) String texto) {

        // Arrancamos por la página que pida Angular, sacando de 10 en 10
        Pageable pageable = PageRequest.of(page, 10);
        Page<Empresa> paginaEmpresas;

        if (texto != null && !texto.trim().isEmpty()) {
            // Filtramos por nombre y, si no hay resultados, por CIF
            paginaEmpresas = empresaRepository.findByNombreContainingIgnoreCase(texto.trim(), pageable);
            if (paginaEmpresas.getTotalElements() == 0) {
                paginaEmpresas = empresaRepository.findByCifContainingIgnoreCase(texto.trim(), pageable);
            }
        } else {
            // Carga inicial limpia de la base de datos
            paginaEmpresas = empresaRepository.findAll(pageable);
        }

        return ResponseEntity.ok(paginaEmpresas);
    }

    @PostMapping
    public ResponseEntity<Empresa> crear(@RequestBody Empresa empresa) {
        return new ResponseEntity<>(empresaService.guardar(empresa), HttpStatus.CREATED);
    }

    // 2. Borrar una empresa por su ID
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminar(@PathVariable String id) {
        try {
            empresaService.eliminar(id);
            return ResponseEntity.noContent().build(); // Devuelve 204 (éxito sin contenido que mostrar)
        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // 1. Obtener empresa por ID en formato JSON
    @GetMapping("/{id}")
    public ResponseEntity<Empresa> obtenerPorId(@PathVariable String id) {
        Empresa empresa = empresaService.obtenerPorId(id);
        if (empresa != null) {
            return ResponseEntity.ok(empresa);
        }
        return ResponseEntity.notFound().build();
    }

    @PutMapping("/{id}")
    public ResponseEntity<Empresa> actualizar(@PathVariable String id, @RequestBody Empresa empresa) {
        try {
            // Buscamos si la empresa existe
            Empresa empresaExistente = empresaService.obtenerPorId(id);

            if (empresaExistente != null) {
                empresa.setId(id); // Le aseguramos el ID que viene por la URL
                Empresa empresaActualizada = empresaService.guardar(empresa);
                return ResponseEntity.ok(empresaActualizada); // Devuelve 200 OK con la empresa actualizada
            }

            return ResponseEntity.notFound().build(); // Devuelve 404 si no existe
        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/validar-cif")
    public ResponseEntity<Boolean> comprobarCifUnique(@RequestParam String cif) {
        return ResponseEntity.ok(empresaService.existePorCif(cif));
    }

}
