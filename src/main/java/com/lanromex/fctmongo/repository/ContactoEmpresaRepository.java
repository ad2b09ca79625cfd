/*
 * Adds one derived lookup to inherited MongoRepository CRUD for ContactoEmpresa, filtering
 * contacts by company.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.ContactoEmpresa;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ContactoEmpresaRepository extends MongoRepository<ContactoEmpresa, String> {
    /**
     * Query derived from the property path empresaId; returns an empty list when no contact
     * matches.
     */
    List<ContactoEmpresa> findByEmpresaId(String empresaId);
}
