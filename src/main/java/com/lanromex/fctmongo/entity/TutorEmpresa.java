/*
 * Maps a company-side tutor to the tutores_empresa collection; empresaId links the tutor to a
 * company by its id as a plain string, and fechaAlta holds a local date-time with no zone.
 */
package com.lanromex.fctmongo.entity;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "tutores_empresa")
public class TutorEmpresa {

    @Id
    private String id;
    private String empresaId;
    private String nombre;
    private String apellidos;
    private String dni;
    private String email;
    private String telefono;
    private LocalDateTime fechaAlta;
}
