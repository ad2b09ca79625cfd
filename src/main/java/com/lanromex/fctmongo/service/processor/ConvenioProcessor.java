/*
 * Fills a template data map for the CONVENIO document from the agreement held in the context.
 * Agreement, company and teacher fields are trimmed, with null turned into an empty string. Dates
 * are written as dd/MM/yyyy, the first listed student supplies the student fields, and today's
 * date is added last.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ConvenioProcessor implements AnexoProcessor {

    /**
     * Zero-padded day and month with a four-digit year, used for both fechaFirma and fechaHoy;
     * DateTimeFormatter is immutable, so one static instance can serve every call.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Override
    public String getTipoDocumento() {
        return "CONVENIO";
    }

    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        Convenio dto = ctx.datos();

        // With no agreement nothing is written, not even fechaHoy, so the map keeps only the keys
        // it already had.
        if (dto == null) return;

        // --- DATOS DEL CONVENIO ---
        data.put("numeroAcuerdo", desinfectar(dto.getNumeroAcuerdo()));
        data.put("cursoAcademico", desinfectar(dto.getCursoAcademico()));

        // A missing signature date still writes the key, as an empty string.
        if (dto.getFechaFirma() != null) {
            data.put("fechaFirma", dto.getFechaFirma().format(FORMATTER));
        } else {
            data.put("fechaFirma", "");
        }

        // --- DATOS DE LA EMPRESA ---
        data.put("empresaNombre", desinfectar(dto.getEmpresaNombre()));
        data.put("direccion", desinfectar(dto.getEmpresaDireccion()));
        data.put("cif", desinfectar(dto.getCif()));
        data.put("municipio", desinfectar(dto.getMunicipio()));

        data.put("actividad", desinfectar(dto.getActividad()));
        data.put("contacto", desinfectar(dto.getContacto()));
        data.put("escrituraCargo", desinfectar(dto.getEscrituraCargo()));
        data.put("provincia", desinfectar(dto.getProvincia()));
        data.put("pais", desinfectar(dto.getPais()));
        data.put("cp", desinfectar(dto.getCp()));
        data.put("nombreProfesor", desinfectar(dto.getNombreProfesor()));
        data.put("apellidoProfesor", desinfectar(dto.getApellidosProfesor()));
        data.put("dniProfesor", desinfectar(dto.getDniProfesor()));
        data.put("emailProfesor", desinfectar(dto.getEmailProfesor()));

        // --- DATOS DEL ALUMNO (Opcional) ---
        // Se usa el primer alumno de la lista
        List<Alumno> listaAlumnos = dto.getAlumnos();
        // A null or empty list writes four empty strings, but a list whose first element is null
        // writes no student keys at all.
        if (listaAlumnos != null && !listaAlumnos.isEmpty()) {
            Alumno alumno = listaAlumnos.get(0); // Tomamos el primero
            if (alumno != null) {
                data.put("alumnoNombre", desinfectar(alumno.getNombre()));
                data.put("alumnoApellidos", desinfectar(alumno.getApellidos()));
                data.put("alumnoDni", desinfectar(alumno.getDni()));
                // The cycle is read from the agreement, not from the student object.
                data.put("alumnoCiclo", desinfectar(dto.getAlumnoCiclo()));
            }
        } else {
            data.put("alumnoNombre", "");
            data.put("alumnoApellidos", "");
            data.put("alumnoDni", "");
            data.put("alumnoCiclo", "");
        }

        // Fecha actual
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));
    }

    /**
     * Trims surrounding whitespace and maps null to an empty string, so "  B123 " gives "B123".
     */
    private String desinfectar(String valor) {
        return (valor != null) ? valor.trim() : "";
    }
}
