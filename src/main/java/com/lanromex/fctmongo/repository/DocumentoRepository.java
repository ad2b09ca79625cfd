package com.lanromex.fctmongo.repository;

import com.lanromex.fctmongo.entity.Documento;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * findByEstadoNot uses $ne, so documents with no estado field are returned too.
 */
@Repository
public interface DocumentoRepository extends MongoRepository<Documento, String> {
    List<Documento> findByConvenioId(String convenioId);

    /**
     * The underscore forces the path alumnos.id, matching any document whose list holds that
     * alumno.
     */
    List<Documento> findByAlumnos_Id(String alumnoId);
    
    // Método para obtener todos los documentos excepto aquellos con el estado indicado
    List<Documento> findByEstadoNot(String estado);
}
