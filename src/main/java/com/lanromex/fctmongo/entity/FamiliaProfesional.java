/*
 * Maps a MongoDB document holding only an id and a name to the familias_profesionales collection,
 * with Lombok-generated accessors and constructors.
 */
package com.lanromex.fctmongo.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "familias_profesionales")
public class FamiliaProfesional {

    @Id
    private String id;
    private String nombre;
}
