/*
 * Maps a person with name, surnames, DNI, email and phone to the profesores collection; Lombok
 * generates accessors, equals, hashCode and both constructors.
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
@Document(collection = "profesores")
public class Profesor {

    @Id
    private String id;
    private String nombre;
    private String apellidos;
    private String dni;
    private String email;
    private String telefono;
}
