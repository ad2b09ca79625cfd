/*
 * Persists an agreement in the MongoDB collection "convenios" with its own values, an embedded
 * Empresa and lists of related people, families, cycles and ratings. It also carries public flat
 * String fields for templates. sincronizarCamposPlanosTemplate fills those flat fields from the
 * embedded Empresa and from the first element of each list, turning nulls into empty text. Until
 * it runs, the flat fields hold only their initial values, so callers must invoke it before
 * rendering and again after any change to the nested data. Lombok generates the accessors and both
 * constructors.
 */
package com.lanromex.fctmongo.entity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-args constructor keeps the empty-list initializers, but the all-args constructor
 * overwrites every field with its arguments, so lists may be null there; the sync method checks
 * for that.
 */
@Data
@Document(collection = "convenios")
@AllArgsConstructor
@NoArgsConstructor
public class Convenio {
    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;
    private String numeroAcuerdo;
    private String estado;
    private String asumeSeguridadSocial;

    private LocalDate fechaFirma;
    /**
     * The sync method replaces a null value here with "", and that change is kept on the entity.
     */
    private String cursoAcademico;
    private String observaciones;

    @Field("empresa")
    private Empresa empresa;

    @Field("profesores")
    private List<Profesor> profesores = new ArrayList<>();

    @Field("tutoresEmpresa")
    private List<TutorEmpresa> tutoresEmpresa = new ArrayList<>();

    @Field("contactos")
    private List<ContactoEmpresa> contactos = new ArrayList<>();

    @Field("familiasProfesionales")
    private List<FamiliaProfesional> familiasProfesionales = new ArrayList<>();

    @Field("ciclos")
    private List<CicloFormativo> ciclos = new ArrayList<>();

    @Field("alumnos")
    private List<Alumno> alumnos = new ArrayList<>();

    @Field("valoraciones")
    private List<ValoracionEmpresa> valoraciones = new ArrayList<>();

    // Campos planos copiados de los objetos anidados para las plantillas
    public String empresaId = "";
    /**
     * All flat fields default to "", so a template still gets empty text for any group whose
     * source is missing when the sync method runs.
     */
    public String empresaNombre = "";
    public String empresaDireccion = "";
    public String cif = "";
    public String municipio = "";
    public String provincia = "";
    public String cp = "";
    public String actividad = "";
    public String contacto = "";
    /**
     * Falls back to "Representante Legal" when the Empresa has no value, and the first contact's
     * non-null cargo then replaces either of them.
     */
    public String escrituraCargo = "";
    public String pais = "";

    public String profesorId = "";
    public String nombreProfesor = "";
    public String apellidosProfesor = "";
    public String dniProfesor = "";
    public String emailProfesor = "";

    public String tutorEmpresaId = "";
    public String tutorEmpresaNombre = "";
    public String tutorEmpresaApellidos = "";
    public String tutorEmpresaDni = "";
    public String tutorEmpresaEmail = "";

    public String contactoId = "";
    public String contactoNombre = "";
    public String contactoApellidos = "";
    public String contactoDni = "";
    public String contactoEmail = "";

    public String familiaProfesionalIdStr = "";
    public String familiaProfesionalNombreStr = "";

    /**
     * "sin-nombre" survives only when no first student exists; a first student with a null name
     * gives "" instead.
     */
    public String alumnoNombre = "sin-nombre";
    public String alumnoApellidos = "";
    public String alumnoDni = "";
    /**
     * Taken from the first element of ciclos, not from the student.
     */
    public String alumnoCiclo = "";

    /**
     * Sincroniza los campos planos con el primer elemento de cada objeto o lista anidada.
     */
    public void sincronizarCamposPlanosTemplate() {
        // With no Empresa, the company flat fields are not cleared and keep whatever they held
        // before.
        if (this.empresa != null) {
            this.empresaId = this.empresa.getId() != null ? this.empresa.getId() : "";
            this.empresaNombre = this.empresa.getNombre() != null ? this.empresa.getNombre() : "";
            this.empresaDireccion = this.empresa.getDireccion() != null ? this.empresa.getDireccion() : "";
            this.cif = this.empresa.getCif() != null ? this.empresa.getCif() : "";
            this.municipio = this.empresa.getMunicipio() != null ? this.empresa.getMunicipio() : "";
            this.provincia = this.empresa.getProvincia() != null ? this.empresa.getProvincia() : "";
            this.cp = this.empresa.getCp() != null ? this.empresa.getCp() : "";
            this.actividad = this.empresa.getActividad() != null ? this.empresa.getActividad() : "";
            this.pais = this.empresa.getPais() != null ? this.empresa.getPais() : "";
            this.escrituraCargo = this.empresa.getEscrituraCargo() != null ? this.empresa.getEscrituraCargo() : "Representante Legal";

            // The signer is the first contact inside the Empresa, not the first element of this
            // entity's own contactos list, which is read later.
            if (this.empresa.getContactos() != null && !this.empresa.getContactos().isEmpty()) {
                ContactoEmpresa firmante = this.empresa.getContactos().get(0);
                this.contacto = firmante.getNombre() != null ? firmante.getNombre() : "";
                // For example, a null Empresa value with cargo "Gerente" gives "Gerente"; with a
                // null cargo, the result stays "Representante Legal".
                if (firmante.getCargo() != null) {
                    this.escrituraCargo = firmante.getCargo();
                }
            } else {
                this.contacto = "";
            }
        }

        // Each list block needs a non-null, non-empty list whose first element is not null;
        // otherwise that group keeps its previous values, so a second call does not clear data
        // left over from the first.
        if (this.profesores != null && !this.profesores.isEmpty() && this.profesores.get(0) != null) {
            Profesor p = this.profesores.get(0);
            this.profesorId = p.getId() != null ? p.getId() : "";
            this.nombreProfesor = p.getNombre() != null ? p.getNombre() : "";
            this.apellidosProfesor = p.getApellidos() != null ? p.getApellidos() : "";
            this.dniProfesor = p.getDni() != null ? p.getDni() : "";
            this.emailProfesor = p.getEmail() != null ? p.getEmail() : "";
        }

        if (this.tutoresEmpresa != null && !this.tutoresEmpresa.isEmpty() && this.tutoresEmpresa.get(0) != null) {
            TutorEmpresa t = this.tutoresEmpresa.get(0);
            this.tutorEmpresaId = t.getId() != null ? t.getId() : "";
            this.tutorEmpresaNombre = t.getNombre() != null ? t.getNombre() : "";
            this.tutorEmpresaApellidos = t.getApellidos() != null ? t.getApellidos() : "";
            this.tutorEmpresaDni = t.getDni() != null ? t.getDni() : "";
            this.tutorEmpresaEmail = t.getEmail() != null ? t.getEmail() : "";
        }

        if (this.contactos != null && !this.contactos.isEmpty() && this.contactos.get(0) != null) {
            ContactoEmpresa con = this.contactos.get(0);
            this.contactoId = con.getId() != null ? con.getId() : "";
            this.contactoNombre = con.getNombre() != null ? con.getNombre() : "";
            this.contactoApellidos = con.getApellidos() != null ? con.getApellidos() : "";
            this.contactoDni = con.getDni() != null ? con.getDni() : "";
            this.contactoEmail = con.getEmail() != null ? con.getEmail() : "";
        }

        if (this.familiasProfesionales != null && !this.familiasProfesionales.isEmpty() && this.familiasProfesionales.get(0) != null) {
            FamiliaProfesional f = this.familiasProfesionales.get(0);
            this.familiaProfesionalIdStr = f.getId() != null ? f.getId() : "";
            this.familiaProfesionalNombreStr = f.getNombre() != null ? f.getNombre() : "";
        }

        // This block leaves alumnoCiclo untouched; that field is set only from the cycles list
        // below.
        if (this.alumnos != null && !this.alumnos.isEmpty() && this.alumnos.get(0) != null) {
            Alumno a = this.alumnos.get(0);
            this.alumnoNombre = a.getNombre() != null ? a.getNombre() : "";
            this.alumnoApellidos = a.getApellidos() != null ? a.getApellidos() : "";
            this.alumnoDni = a.getDni() != null ? a.getDni() : "";
        }

        // This is the only list block with an else branch, so alumnoCiclo is reset to "" when
        // there is no usable first cycle.
        if (this.ciclos != null && !this.ciclos.isEmpty() && this.ciclos.get(0) != null) {
            CicloFormativo c = this.ciclos.get(0);
            this.alumnoCiclo = c.getNombre() != null ? c.getNombre() : "";
        } else {
            this.alumnoCiclo = "";
        }

        this.cursoAcademico = this.cursoAcademico != null ? this.cursoAcademico : "";
    }

    /**
     * Devuelve la misma lista que getAlumnos().
     */
    public List<Alumno> getAlumnosOriginales() {
        // Returns the same list object, not a copy, so any change made through it also changes the
        // entity's students.
        return this.alumnos;
    }
}
