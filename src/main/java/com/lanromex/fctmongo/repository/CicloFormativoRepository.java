/*
 * Gives CicloFormativo documents the inherited MongoRepository CRUD, paging and sorting methods,
 * keyed by String id.
 */
package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.CicloFormativo;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CicloFormativoRepository extends MongoRepository<CicloFormativo, String> {
}
