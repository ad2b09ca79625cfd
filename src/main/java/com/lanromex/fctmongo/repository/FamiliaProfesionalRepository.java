/*
 * Gives FamiliaProfesional documents the inherited MongoRepository CRUD, paging and sorting
 * methods, keyed by String id.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.FamiliaProfesional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FamiliaProfesionalRepository extends MongoRepository<FamiliaProfesional, String> {
}
