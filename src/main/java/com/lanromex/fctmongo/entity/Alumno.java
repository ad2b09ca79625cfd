/*
 * Holds one student's personal data, training schedule and learning results, with Lombok
 * generating accessors, equality and constructors; Documento keeps a list of these students.
 */
package com.lanromex.fctmongo.entity;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.annotation.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Alumno {

    @Id
    private String id;
    private String nombre;
    private String apellidos;
    private String dni;
    
    private String email;
    private String telefono;
    private String cicloFormativo;
    private String curso;
    private String codigoCurso;
    private String fechaNacimiento;
    private String diasSemana;
    /**
     * Only the start and end dates are LocalDate values; the birth date and daily hours stay plain
     * strings, which this class does not check as dates.
     */
    private LocalDate fechaInicio;
    private LocalDate fechaFin;
    private String horaInicio;
    private String horaFin;
    /**
     * These are Long wrappers, so an unset value stays null rather than zero.
     */
    private Long horasSemanales;
    private Long totalHorasFormacion;

    private List<ResultadoAprendizajeAlumno> resultadosAprendizaje; 

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResultadoAprendizajeAlumno {
        private String modulo;
        private String reducido;
        private String nombreDescripcion;
        private String raAsociado;
    }
}
