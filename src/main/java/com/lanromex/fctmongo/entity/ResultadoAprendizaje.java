/*
 * Maps each document of the resultados_aprendizaje collection, with Lombok @Data generating
 * getters, setters, equals, hashCode and toString.
 */
package com.lanromex.fctmongo.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "resultados_aprendizaje")
public class ResultadoAprendizaje {
    /**
     * Spring Data maps this String field to the document's _id.
     */
    @Id
    private String id;

    private String ciclo;
    private Integer curso;
    private String modulo;
    private String reducido;
    private String nombreDescripcion;
}
