/*
 * Holds numeric ratings of a company per curso; there's no @Document annotation, and @Data
 * generates accessors.
 */
package com.lanromex.fctmongo.entity;

import lombok.Data;

@Data
public class ValoracionEmpresa {
    private String curso;
    private Integer seriedad;
    private Integer tratoAlumnos;
    private Integer concordancia;
    private Integer relacionCentro;
    private Integer empresaaCentro;
    private Integer empresaaTutor;
}
