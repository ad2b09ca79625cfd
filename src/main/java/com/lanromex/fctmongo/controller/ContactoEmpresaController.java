/*
 * Exposes REST endpoints under /api/contactos to list, fetch, filter by company, create, update
 * and delete company contacts. Each handler passes its path variables and JSON body straight to
 * ContactoEmpresaService and returns the service's result as the response body. Requests from any
 * origin are accepted.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.entity.ContactoEmpresa;
import com.lanromex.fctmongo.service.ContactoEmpresaService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/contactos")
public class ContactoEmpresaController {

    private final ContactoEmpresaService service;

    @GetMapping
    public List<ContactoEmpresa> getAll() {
        return service.findAll();
    }

    @GetMapping("/{id}")
    public ContactoEmpresa getById(@PathVariable String id) {
        return service.findById(id);
    }

    @GetMapping("/empresa/{empresaId}")
    public List<ContactoEmpresa> getByEmpresa(@PathVariable String empresaId) {
        return service.findByEmpresa(empresaId);
    }

    /**
     * Success answers 201 Created instead of the default 200.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public ContactoEmpresa create(@RequestBody ContactoEmpresa contacto) {
        return service.save(contacto);
    }

    /**
     * The id arrives in the URL, separate from the body, and both go to service.update unchanged.
     */
    @PutMapping("/{id}")
    public ContactoEmpresa update(@PathVariable String id, @RequestBody ContactoEmpresa contacto) {
        return service.update(id, contacto);
    }

    /**
     * Success answers 204 No Content, and the void handler writes no body.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable String id) {
        service.delete(id);
    }

    /**
     * Spring injects the service through this constructor; the final field is set once here.
     */
    public ContactoEmpresaController(final ContactoEmpresaService service) { this.service = service; }
}
