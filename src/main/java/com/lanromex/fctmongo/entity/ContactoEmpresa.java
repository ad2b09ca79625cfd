/*
 * Maps a contact person to the contactos_empresa collection; empresaId is a plain string id that
 * ties the contact to a company, and Lombok generates accessors and both constructors.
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
@Document(collection = "contactos_empresa")
public class ContactoEmpresa {

    @Id
    private String id;
    private String empresaId;
    private String nombre;
    private String apellidos;
    private String dni;
    private String cargo;
    private String telefono;
    private String email;
}
