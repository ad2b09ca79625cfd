/*
 * Maps a MongoDB document holding only an id and a name to the ciclos_formativos collection, with
 * Lombok generating accessors, equals, hashCode, toString and both constructors.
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
@Document(collection = "ciclos_formativos")
public class CicloFormativo {

    @Id
    private String id;
    private String nombre;
}
