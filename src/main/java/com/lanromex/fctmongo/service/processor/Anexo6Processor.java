/*
 * Fills the data map for the ANEXO_6 template from a Convenio. It writes global and company
 * fields, the first professor's contact data, the first company tutor's data, and the first
 * student's contact, date and schedule fields. Missing values become empty strings, and the total
 * hours become "0". Several values are stored under both camelCase and all-lowercase keys. Nothing
 * is written when the context carries no convenio.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.Profesor;
import com.lanromex.fctmongo.entity.TutorEmpresa;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Anexo6Processor implements AnexoProcessor {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Override
    public String getTipoDocumento() { 
        return "ANEXO_6"; 
    }

    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        Convenio dto = ctx.datos();
        if (dto == null) return;

        // 1. Variables globales y de la Empresa
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));
        data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
        // Each company field falls back to an empty string when its value is null.
        data.put("cifEmpresa", dto.getEmpresa().getCif() != null ? dto.getEmpresa().getCif() : "");
        data.put("emailEmpresa", dto.getEmpresa().getEmail() != null ? dto.getEmpresa().getEmail() : "");
        data.put("telefonoEmpresa", dto.getEmpresa().getTelefono() != null ? dto.getEmpresa().getTelefono() : "");

        // 2. Datos NoSQL del Representante Legal / Profesor
        List<Profesor> listaProfesores = dto.getProfesores();
        if (listaProfesores != null && !listaProfesores.isEmpty()) {
            // Only the first professor is used. nombreProfesor joins nombre and apellidos with a
            // space and then trims, so a null nombre leaves no leading space and both null gives
            // "".
            Profesor prof = listaProfesores.get(0); 
            // A null first element leaves all three professor keys unset, while a null or empty
            // list writes empty strings for them.
            if (prof != null) {
                String profCompleto = ((prof.getNombre() != null ? prof.getNombre() : "") + 
                                       " " + 
                                       (prof.getApellidos() != null ? prof.getApellidos() : "")).trim();
                data.put("nombreProfesor", profCompleto);
                data.put("emailProfesor", prof.getEmail() != null ? prof.getEmail() : "");
                data.put("telefonoProfesor", prof.getTelefono() != null ? prof.getTelefono() : "");
            }
        } else {
            data.put("nombreProfesor", "");
            data.put("emailProfesor", "");
            data.put("telefonoProfesor", "");
        }

        // 3. Datos NoSQL del Tutor de Empresa
        List<TutorEmpresa> listaTutores = dto.getTutoresEmpresa();
        if (listaTutores != null && !listaTutores.isEmpty()) {
            // The tutor follows the same first-element rule as the professor, but name and surname
            // stay under separate keys.
            TutorEmpresa tutor = listaTutores.get(0);
            if (tutor != null) {
                data.put("nombreTutor", tutor.getNombre() != null ? tutor.getNombre() : "");
                data.put("apellidosTutor", tutor.getApellidos() != null ? tutor.getApellidos() : "");
                data.put("emailTutor", tutor.getEmail() != null ? tutor.getEmail() : "");
                data.put("telefonoTutor", tutor.getTelefono() != null ? tutor.getTelefono() : "");
            }
        } else {
            data.put("nombreTutor", "");
            data.put("apellidosTutor", "");
            data.put("emailTutor", "");
            data.put("telefonoTutor", "");
        }

        // 4. Datos de Fechas y de Alumnos en el Mapa de Control
        if (dto.getAlumnos() != null && !dto.getAlumnos().isEmpty()) {
            // Student fields come from the first alumno only. With no alumnos, none of the student
            // contact, date, hour or total keys are written.
            Alumno alu = dto.getAlumnos().get(0);
            
            data.put("emailAlumno", alu.getEmail() != null ? alu.getEmail() : "");
            data.put("telefonoAlumno", alu.getTelefono() != null ? alu.getTelefono() : "");

            // Resolvemos y Formateamos Fechas
            if (alu.getFechaInicio() != null) {
                // Dates are formatted dd/MM/yyyy and stored under both the camelCase and the
                // lowercase key, with empty strings for both when absent.
                String fInicioFormateada = alu.getFechaInicio().format(FORMATTER);
                data.put("fechaInicio", fInicioFormateada); // Con mayúsculas
                data.put("fechainicio", fInicioFormateada); // Con minúsculas (por seguridad)
            } else {
                data.put("fechaInicio", "");
                data.put("fechainicio", "");
            }

            if (alu.getFechaFin() != null) {
                String fFinFormateada = alu.getFechaFin().format(FORMATTER);
                data.put("fechaFin", fFinFormateada);
                data.put("fechafin", fFinFormateada);
            } else {
                data.put("fechaFin", "");
                data.put("fechafin", "");
            }

            // Resolvemos Horarios
            String hInicio = alu.getHoraInicio() != null ? alu.getHoraInicio() : "";
            data.put("horaInicio", hInicio);
            data.put("horainicio", hInicio);

            String hFin = alu.getHoraFin() != null ? alu.getHoraFin() : "";
            data.put("horaFin", hFin);
            data.put("horafin", hFin);

            // Resolvemos Total de Horas
            data.put("totalHoras", alu.getTotalHorasFormacion() != null ? String.valueOf(alu.getTotalHorasFormacion()) : "0");
            
            System.out.println("⏱️ [Processor] Fechas (" + alu.getFechaInicio() + ") y horarios inyectados en el mapa de control.");
        } else {
            System.out.println("⚠️ Advertencia: No hay alumnos en el Convenio para extraer metadatos.");
        }
    }
}
