/*
 * Stores an incoming Convenio as a new document, reusing or creating the company, first teacher
 * and first company tutor it references. Company and tutor are looked up by a stronger key first
 * (CIF, DNI) and then by name. The teacher is looked up only by name. A new record is saved only
 * when no match exists. The company is resolved first so that a newly created tutor can be linked
 * to its ID. The final Convenio is built fresh: scalar fields and lists come from the input, then
 * the resolved records are attached before one save.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.Empresa;
import com.lanromex.fctmongo.entity.Profesor;
import com.lanromex.fctmongo.entity.TutorEmpresa;
import com.lanromex.fctmongo.repository.ConvenioRepository;
import com.lanromex.fctmongo.repository.EmpresaRepository;
import com.lanromex.fctmongo.repository.ProfesorRepository;
import com.lanromex.fctmongo.repository.TutorEmpresaRepository;

import java.util.ArrayList;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ConvenioMigrationService {

    private final ConvenioRepository convenioRepository;
    private final EmpresaRepository empresaRepository;
    private final ProfesorRepository profesorRepository;
    private final TutorEmpresaRepository tutorEmpresaRepository;

    private static final Logger log = LoggerFactory.getLogger(ConvenioMigrationService.class);

    /**
     * Each of the three lookup sections may be skipped, leaving its result null. The convenio is
     * still saved, just without that reference.
     */
    public Convenio procesarYGuardarConvenio(Convenio dto) {

        // ==========================================================
        // 1. EVALUACIÓN DE EMPRESA
        // ==========================================================
        Empresa empresaGuardada = null;
        // A company is resolved only when it has a non-blank name. Without one, no company is
        // attached, even if a CIF is present.
        if (dto.getEmpresa() != null && dto.getEmpresa().getNombre() != null && !dto.getEmpresa().getNombre().trim().isEmpty()) {
            String nombreEmpresa = dto.getEmpresa().getNombre().trim();
            String cifEmpresa = dto.getEmpresa().getCif();

            Optional<Empresa> empresaExistente = Optional.empty();
            // A CIF match takes priority. A null or blank CIF goes straight to the name search.
            if (cifEmpresa != null && !cifEmpresa.trim().isEmpty()) {
                empresaExistente = empresaRepository.findByCif(cifEmpresa.trim());
            }
            if (empresaExistente.isEmpty()) {
                // Runs when the CIF search found nothing or was skipped. It uses the trimmed name,
                // so it only matches stored names that are trimmed the same way.
                empresaExistente = empresaRepository.findByNombre(nombreEmpresa);
            }

            if (empresaExistente.isPresent()) {
                empresaGuardada = empresaExistente.get();
            } else {
                Empresa nuevaEmpresa = new Empresa();
                nuevaEmpresa.setNombre(nombreEmpresa);
                // The CIF is stored exactly as received, untrimmed, while the name is stored
                // trimmed.
                nuevaEmpresa.setCif(cifEmpresa);
                nuevaEmpresa.setDireccion(dto.getEmpresa().getDireccion());
                nuevaEmpresa.setCp(dto.getEmpresa().getCp());
                nuevaEmpresa.setMunicipio(dto.getEmpresa().getMunicipio());
                nuevaEmpresa.setContactos(dto.getEmpresa().getContactos());
                empresaGuardada = empresaRepository.save(nuevaEmpresa);
                log.info("Migración: Creada nueva entidad Empresa en BBDD: {}", nombreEmpresa);
            }
        }

        // ==========================================================
        // 2. EVALUACIÓN DE PROFESOR
        // ==========================================================
        Profesor profesorGuardado = null;
        // Only the first teacher in the list is used. A first entry with a null name skips teacher
        // handling entirely, even if later entries have names.
        if (dto.getProfesores() != null && !dto.getProfesores().isEmpty() && dto.getProfesores().get(0).getNombre() != null) {
            Profesor profMigracion = dto.getProfesores().get(0);
            String nombreProf = profMigracion.getNombre().trim();
            // Missing surnames become an empty string, so the lookup and any newly stored record
            // use the same value.
            String apellidosProf = profMigracion.getApellidos() != null ? profMigracion.getApellidos().trim() : "";

            // Teachers are matched only by trimmed name plus surnames. The DNI is copied on
            // creation but never used for lookup.
            Optional<Profesor> profExistente = profesorRepository.findByNombreAndApellidos(nombreProf, apellidosProf);
            if (profExistente.isPresent()) {
                profesorGuardado = profExistente.get();
            } else {
                Profesor nuevoProfesor = new Profesor();
                nuevoProfesor.setNombre(nombreProf);
                nuevoProfesor.setApellidos(apellidosProf);
                nuevoProfesor.setDni(profMigracion.getDni());
                nuevoProfesor.setEmail(profMigracion.getEmail());
                profesorGuardado = profesorRepository.save(nuevoProfesor);
                log.info("Migración: Creado nuevo registro de Profesor en BBDD: {} {}", apellidosProf, nombreProf);
            }
        }

        // ==========================================================
        // 3. EVALUACIÓN DE TUTOR DE EMPRESA
        // ==========================================================
        TutorEmpresa tutorEmpresaGuardado = null;
        if (dto.getTutoresEmpresa() != null && !dto.getTutoresEmpresa().isEmpty() && dto.getTutoresEmpresa().get(0).getNombre() != null) {
            TutorEmpresa tutorMigracion = dto.getTutoresEmpresa().get(0);
            String nombreTutor = tutorMigracion.getNombre().trim();
            String apellidosTutor = tutorMigracion.getApellidos() != null ? tutorMigracion.getApellidos().trim() : "";
            String dniTutor = tutorMigracion.getDni();

            Optional<TutorEmpresa> tutorExistente = Optional.empty();
            // A DNI of "-" is treated like a missing one, so such tutors are matched by name and
            // surnames instead.
            if (dniTutor != null && !dniTutor.trim().isEmpty() && !dniTutor.equals("-")) {
                tutorExistente = tutorEmpresaRepository.findByDni(dniTutor.trim());
            }
            if (tutorExistente.isEmpty()) {
                tutorExistente = tutorEmpresaRepository.findByNombreAndApellidos(nombreTutor, apellidosTutor);
            }

            if (tutorExistente.isPresent()) {
                tutorEmpresaGuardado = tutorExistente.get();
            } else {
                TutorEmpresa nuevoTutor = new TutorEmpresa();
                nuevoTutor.setNombre(nombreTutor);
                nuevoTutor.setApellidos(apellidosTutor);
                // The DNI is stored as received, untrimmed and including a "-" value, although the
                // lookup used the trimmed form.
                nuevoTutor.setDni(dniTutor);
                nuevoTutor.setEmail(tutorMigracion.getEmail());

                // Only newly created tutors get the company ID. An existing matched tutor keeps
                // whatever company link it already had.
                if (empresaGuardada != null) {
                    nuevoTutor.setEmpresaId(empresaGuardada.getId());
                }

                tutorEmpresaGuardado = tutorEmpresaRepository.save(nuevoTutor);
                log.info("Migración: Creado nuevo registro de Tutor Empresa en BBDD: {} {}", apellidosTutor, nombreTutor);
            }
        }

        // ==========================================================
        // 4. CONSTRUCCIÓN DEL OBJETO FINAL Y GUARDADO
        // ==========================================================
        Convenio convenioEntidad = new Convenio();
        // Fields are copied one by one into a new Convenio, and no ID is taken from the input.
        convenioEntidad.setNumeroAcuerdo(dto.getNumeroAcuerdo());
        convenioEntidad.setFechaFirma(dto.getFechaFirma());
        convenioEntidad.setEstado(dto.getEstado());
        convenioEntidad.setCursoAcademico(dto.getCursoAcademico());
        convenioEntidad.setObservaciones(dto.getObservaciones());
        convenioEntidad.setAsumeSeguridadSocial(dto.getAsumeSeguridadSocial());

        // Copiamos las listas en listas nuevas
        if (dto.getAlumnos() != null) convenioEntidad.setAlumnos(new ArrayList<>(dto.getAlumnos()));
        // Lists are copied into new ArrayLists so the saved entity does not share list objects
        // with the input. A null list leaves the new Convenio's own default in place.
        if (dto.getValoraciones() != null) convenioEntidad.setValoraciones(new ArrayList<>(dto.getValoraciones()));
        if (dto.getFamiliasProfesionales() != null) convenioEntidad.setFamiliasProfesionales(new ArrayList<>(dto.getFamiliasProfesionales()));

        if (empresaGuardada != null) {
            // The resolved company document replaces the company object that came with the input.
            convenioEntidad.setEmpresa(empresaGuardada);
        }

        if (profesorGuardado != null) {
            // Only the resolved teacher is added. Any other teachers in the input list are not
            // carried over.
            convenioEntidad.getProfesores().add(profesorGuardado);
        }

        if (tutorEmpresaGuardado != null) {
            // Likewise, only the first tutor, as resolved above, is added to the new convenio.
            convenioEntidad.getTutoresEmpresa().add(tutorEmpresaGuardado);
        }

        return convenioRepository.save(convenioEntidad);
    }
}
