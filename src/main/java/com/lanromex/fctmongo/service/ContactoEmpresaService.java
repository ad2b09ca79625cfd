/*
 * Wraps the company-contact repository with a plain list, a filter by company ID, a lookup, save
 * and delete. It also has an update that copies selected fields onto the stored record.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.ContactoEmpresa;
import com.lanromex.fctmongo.repository.ContactoEmpresaRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ContactoEmpresaService {

    private final ContactoEmpresaRepository repository;

    public List<ContactoEmpresa> findAll() {
        return repository.findAll();
    }

    public List<ContactoEmpresa> findByEmpresa(String empresaId) {
        return repository.findByEmpresaId(empresaId);
    }

    public ContactoEmpresa findById(String id) {
        // Throws a RuntimeException when nothing matches, and update relies on this to stop before
        // writing anything.
        return repository.findById(id).orElseThrow(() -> new RuntimeException("Contacto no encontrado"));
    }

    public ContactoEmpresa save(ContactoEmpresa contacto) {
        return repository.save(contacto);
    }

    /**
     * Loads the stored contact first, so the ID in the path wins over any ID in the body. Only
     * name, position, phone and email are copied. Other stored fields keep their values, and a
     * null in the body overwrites the stored value with null.
     */
    public ContactoEmpresa update(String id, ContactoEmpresa contacto) {
        ContactoEmpresa actual = findById(id);
        actual.setNombre(contacto.getNombre());
        actual.setCargo(contacto.getCargo());
        actual.setTelefono(contacto.getTelefono());
        actual.setEmail(contacto.getEmail());
        return repository.save(actual);
    }

    public void delete(String id) {
        repository.deleteById(id);
    }
}
