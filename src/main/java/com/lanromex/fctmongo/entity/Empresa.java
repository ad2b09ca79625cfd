/*
 * Maps a company to the empresas collection, with its contacts embedded in the company document as
 * a list rather than stored as references. Lombok generates accessors and both constructors.
 * contactos starts as an empty list under the no-args constructor, but the all-args constructor
 * stores whatever list it is given, null included.
 */
package com.lanromex.fctmongo.entity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "empresas")
public class Empresa {

    @Id
    private String id;
    private String nombre;
    private String cif;
    private String direccion;
    private String cp;
    private String municipio;
    private String provincia;
    private String pais;
    private String actividad;
    private String escrituraCargo;
    private String email;
    private String telefono;

    // El primer contacto firma el convenio
    private List<ContactoEmpresa> contactos = new ArrayList<>();
}
