/*
 * Fills the data map for the ANEXO_5 template with today's date, the academic year under two keys,
 * and the convenio's student list under alumnos. It returns without changes when the context
 * carries no convenio.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Convenio;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Anexo5Processor implements AnexoProcessor {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Override
    public String getTipoDocumento() {
        return "ANEXO_5";
    }

    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        Convenio dto = ctx.datos();
        if (dto == null) return;

        data.put("fechaHoy", LocalDate.now().format(FORMATTER));
        // The same curso value goes under both keys, as an empty string when null, so a template
        // using either name resolves.
        data.put("cursoAcademicoGlobal", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
        data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");

        // With no alumnos list the key is left unset rather than given an empty list.
        if (dto.getAlumnos() != null) {
            data.put("alumnos", dto.getAlumnos());
            System.out.println("📊 Cargados " + dto.getAlumnos().size() + " alumnos para el bucle del Anexo 5.");
        } else {
            System.out.println("⚠️ Advertencia: El convenio no tiene alumnos asociados.");
        }

        System.out.println("📊 Variables globales para el Anexo 5 inyectadas con éxito.");
    }
}
