/*
 * Drives the CRUD and search endpoints for companies, contacts, families, teachers, tutors,
 * learning outcomes and agreements over HTTP, on the fresh database that PruebaHttpBase prepares
 * before each test. Most checks create records with post or crearConvenio, then read them back
 * with get and compare fields or status codes. Some tests pin down server rules, such as ignoring
 * a client-sent id or state, numbering agreements, reusing records on migration and rejecting
 * duplicate agreement numbers.
 */
package com.lanromex.fctmongo;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Trabajos A1–A14: los registros, por HTTP, sobre el contexto real.
 */
class RegistrosHttpTest extends PruebaHttpBase {

    private ResponseEntity<String> crearConvenio(String cuerpo) throws Exception {
        // Returns the full response so that callers can check the status, such as 201 on create or
        // 409 on a duplicate.
        return http.postForEntity("/api/convenios", j(cuerpo), String.class);
    }

    @Test
    void a1_empresasCrud() throws Exception {
        String id = empresa("Talleres Ruiz", "B1").get("id").asText();
        assertThat(get("/api/empresas").size()).isEqualTo(1);
        assertThat(get("/api/empresas/" + id).get("cif").asText()).isEqualTo("B1");

        assertThat(put("/api/empresas/" + id, j("{'nombre':'Talleres Ruiz SL','cif':'B1'}")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/api/empresas/" + id).get("nombre").asText()).isEqualTo("Talleres Ruiz SL");

        // Company deletion is expected to answer 204 with no body.
        assertThat(delete("/api/empresas/" + id).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(http.getForEntity("/api/empresas/" + id, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(put("/api/empresas/nadie", j("{'nombre':'X'}")).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get("/api/empresas").size()).isZero();
    }

    @Test
    void a2_empresasPorNombreYLuegoPorCif() throws Exception {
        empresa("Talleres Ruiz", "B11111111");
        empresa("Hostal Sol", "A22222222");
        // Search is case-insensitive and matches the name first, and a CIF fragment when the name
        // does not match.
        assertThat(get("/api/empresas/listar?texto=ruiz").get("content").get(0).get("nombre").asText()).isEqualTo("Talleres Ruiz");
        assertThat(get("/api/empresas/listar?texto=a2222").get("content").get(0).get("nombre").asText()).isEqualTo("Hostal Sol");
        // The paged response exposes totalElements, here both companies.
        assertThat(get("/api/empresas/listar?page=0").get("totalElements").asInt()).isEqualTo(2);
        assertThat(get("/api/empresas/listar?texto=nada").get("content").size()).isZero();
    }

    @Test
    void a3_cifOcupado() throws Exception {
        empresa("Talleres Ruiz", "B1");
        // True means the CIF is already taken.
        assertThat(http.getForObject("/api/empresas/validar-cif?cif=B1", Boolean.class)).isTrue();
        assertThat(http.getForObject("/api/empresas/validar-cif?cif=B2", Boolean.class)).isFalse();
    }

    @Test
    void a4_contactosCrudYPorEmpresa() throws Exception {
        String id = post("/api/contactos", j("{'empresaId':'e1','nombre':'Eva','apellidos':'Ros','dni':'9X','cargo':'RRHH'}")).get("id").asText();
        post("/api/contactos", j("{'empresaId':'e2','nombre':'Otro'}"));

        // The update sends new values for every field, yet the test expects surnames and company
        // id to keep their old values, so only name, position, phone and email are replaced.
        put("/api/contactos/" + id, j("{'empresaId':'cambiada','nombre':'Eva M.','apellidos':'Otra','cargo':'Gerente','telefono':'600','email':'eva@x.es'}"));
        JsonNode c = get("/api/contactos/" + id);
        assertThat(c.get("nombre").asText()).isEqualTo("Eva M.");
        assertThat(c.get("cargo").asText()).isEqualTo("Gerente");
        assertThat(c.get("email").asText()).isEqualTo("eva@x.es");
        assertThat(c.get("apellidos").asText()).isEqualTo("Ros");
        assertThat(c.get("empresaId").asText()).isEqualTo("e1");

        // Only one of the two contacts belongs to company e1.
        assertThat(get("/api/contactos/empresa/e1").size()).isEqualTo(1);
        assertThat(get("/api/contactos").size()).isEqualTo(2);
        assertThat(delete("/api/contactos/" + id).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(get("/api/contactos/empresa/e1").size()).isZero();
    }

    @Test
    void a5_familiasCrud() throws Exception {
        ResponseEntity<String> creada = http.postForEntity("/api/familias", j("{'nombre':'Informática'}"), String.class);
        // Creating a family answers 201 and returns the stored record with its id.
        assertThat(creada.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        String id = json.readTree(creada.getBody()).get("id").asText();
        put("/api/familias/" + id, j("{'nombre':'Informática y Comunicaciones'}"));
        assertThat(get("/api/familias/" + id).get("nombre").asText()).isEqualTo("Informática y Comunicaciones");
        assertThat(get("/api/familias").size()).isEqualTo(1);
        delete("/api/familias/" + id);
        assertThat(get("/api/familias").size()).isZero();
    }

    @Test
    void a6_profesoresCrud() throws Exception {
        String id = post("/api/profesores", j("{'nombre':'Ana','apellidos':'García','dni':'1X'}")).get("id").asText();
        put("/api/profesores/" + id, j("{'nombre':'Ana','apellidos':'García Gil','dni':'1X'}"));
        assertThat(get("/api/profesores/" + id).get("apellidos").asText()).isEqualTo("García Gil");
        assertThat(get("/api/profesores").size()).isEqualTo(1);
        // Teacher deletion answers 200, unlike the 204 returned for companies and agreements.
        assertThat(delete("/api/profesores/" + id).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(http.getForEntity("/api/profesores/" + id, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void a7_tutoresConFechaAltaYPorEmpresa() throws Exception {
        ResponseEntity<String> creado = http.postForEntity("/api/tutores", j("{'empresaId':'e1','nombre':'Pedro','apellidos':'López'}"), String.class);
        assertThat(creado.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        JsonNode tutor = json.readTree(creado.getBody());
        String id = tutor.get("id").asText();
        // The server fills fechaAlta on creation even though the request left it out.
        assertThat(tutor.get("fechaAlta").isNull()).isFalse();
        post("/api/tutores", j("{'empresaId':'e2','nombre':'Otro'}"));

        // An update may set fechaAlta explicitly, replacing the creation value.
        put("/api/tutores/" + id, j("{'empresaId':'e1','nombre':'Pedro','apellidos':'López Gil','fechaAlta':'2026-01-02T10:00:00'}"));
        JsonNode actualizado = get("/api/tutores/" + id);
        assertThat(actualizado.get("apellidos").asText()).isEqualTo("López Gil");
        assertThat(actualizado.get("fechaAlta").asText()).startsWith("2026-01-02T10:00");

        assertThat(get("/api/tutores/empresa/e1").size()).isEqualTo(1);
        delete("/api/tutores/" + id);
        assertThat(get("/api/tutores").size()).isEqualTo(1);
    }

    @Test
    void a8_resultadosPorCiclo() throws Exception {
        String id = post("/api/resultados-aprendizaje", j("{'id':'ignorado','ciclo':'DAM','curso':1,'modulo':'Programación','reducido':'RA1'}")).get("id").asText();
        // A client-sent id is ignored and a new one assigned.
        assertThat(id).isNotEqualTo("ignorado");
        post("/api/resultados-aprendizaje", j("{'ciclo':'ASIR','modulo':'Redes','reducido':'RA1'}"));

        assertThat(get("/api/resultados-aprendizaje?ciclo=DAM").size()).isEqualTo(1);
        // An empty ciclo filter returns every outcome instead of none.
        assertThat(get("/api/resultados-aprendizaje?ciclo=").size()).isEqualTo(2);
        put("/api/resultados-aprendizaje/" + id, j("{'ciclo':'DAM','modulo':'Programación','reducido':'RA2'}"));
        assertThat(get("/api/resultados-aprendizaje/" + id).get("reducido").asText()).isEqualTo("RA2");
        delete("/api/resultados-aprendizaje/" + id);
        assertThat(get("/api/resultados-aprendizaje").size()).isEqualTo(1);
    }

    @Test
    void a9_conveniosCrud() throws Exception {
        ResponseEntity<String> creado = crearConvenio("{'id':'ignorado','numeroAcuerdo':'1-CM','estado':'APROBADO','cursoAcademico':'2026/2027'}");
        assertThat(creado.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        JsonNode convenio = json.readTree(creado.getBody());
        String id = convenio.get("id").asText();
        assertThat(id).isNotEqualTo("ignorado");
        // The client-sent id and state are both ignored: a new agreement always starts as
        // PENDIENTE_APROBACION.
        assertThat(convenio.get("estado").asText()).isEqualTo("PENDIENTE_APROBACION");

        JsonNode actualizado = json.readTree(put("/api/convenios/" + id,
                j("{'numeroAcuerdo':'1-CM','cursoAcademico':'2027/2028','empresa':{'nombre':'Talleres Ruiz'}}")).getBody());
        // The update response exposes the company name as a flat empresaNombre field.
        assertThat(actualizado.get("empresaNombre").asText()).isEqualTo("Talleres Ruiz");
        assertThat(get("/api/convenios/" + id).get("cursoAcademico").asText()).isEqualTo("2027/2028");
        assertThat(get("/api/convenios").size()).isEqualTo(1);
        // The detailed listing returns the embedded company object.
        assertThat(get("/api/convenios/detalles-completos").get(0).get("empresa").get("nombre").asText()).isEqualTo("Talleres Ruiz");

        assertThat(delete("/api/convenios/" + id).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(http.getForEntity("/api/convenios/" + id, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void a10_siguienteNumeroDeAcuerdo() throws Exception {
        // With no agreements, numbering starts at 1-CM.
        assertThat(http.getForObject("/api/convenios/siguiente-numero-acuerdo", String.class)).isEqualTo("1-CM");
        crearConvenio("{'numeroAcuerdo':'9-CM'}");
        crearConvenio("{'numeroAcuerdo':'10-CM'}");
        crearConvenio("{'numeroAcuerdo':'antiguo'}");
        // Numeric prefixes are compared as numbers: 9 and 10 give 11-CM, where a text comparison
        // would pick 9; a number without that pattern is skipped.
        assertThat(http.getForObject("/api/convenios/siguiente-numero-acuerdo", String.class)).isEqualTo("11-CM");
    }

    @Test
    void a11_buscarConveniosPorNumeroEmpresaYCurso() throws Exception {
        crearConvenio("{'numeroAcuerdo':'1-CM','cursoAcademico':'2025/2026','empresa':{'nombre':'Talleres Ruiz'}}");
        crearConvenio("{'numeroAcuerdo':'2-CM','cursoAcademico':'2026/2027','empresa':{'nombre':'Hostal Sol'}}");
        // Search matches the agreement number case-insensitively, the company name, and a fragment
        // of the course.
        assertThat(get("/api/convenios/listar?texto=2-cm").get("content").get(0).get("numeroAcuerdo").asText()).isEqualTo("2-CM");
        assertThat(get("/api/convenios/listar?texto=ruiz").get("content").get(0).get("numeroAcuerdo").asText()).isEqualTo("1-CM");
        JsonNode porCurso = get("/api/convenios/listar?texto=2025/").get("content");
        assertThat(porCurso.size()).isEqualTo(1);
        assertThat(porCurso.get(0).get("numeroAcuerdo").asText()).isEqualTo("1-CM");
        assertThat(get("/api/convenios/listar").get("totalElements").asInt()).isEqualTo(2);
    }

    @Test
    void a12_convenioDeUnAlumnoYTodosLosAlumnos() throws Exception {
        crearConvenio("{'numeroAcuerdo':'1-CM','alumnos':[{'id':'al1','nombre':'Marta'},{'id':'al2','nombre':'Jorge'}]}");
        crearConvenio("{'numeroAcuerdo':'2-CM','alumnos':[{'id':'6b2000000000000000000001','nombre':'Luz'}]}");
        assertThat(get("/api/convenios/alumno/al2").get("numeroAcuerdo").asText()).isEqualTo("1-CM");
        // A 24-character hex id, the shape of a Mongo ObjectId, is matched like any other student
        // id.
        assertThat(get("/api/convenios/alumno/6b2000000000000000000001").get("numeroAcuerdo").asText()).isEqualTo("2-CM");
        assertThat(http.getForEntity("/api/convenios/alumno/nadie", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Lists students from every agreement, in creation order.
        assertThat(get("/api/convenios/alumnos").findValuesAsText("nombre")).containsExactly("Marta", "Jorge", "Luz");
    }

    @Test
    void a13_validarPorNumeroDeAcuerdo() throws Exception {
        crearConvenio("{'numeroAcuerdo':'1-CM'}");
        // Validation by number approves the agreement and answers an HTML message.
        assertThat(http.getForObject("/api/convenios/validar/1-CM", String.class)).contains("Convenio Autorizado");
        assertThat(get("/api/convenios").get(0).get("estado").asText()).isEqualTo("APROBADO");
        // A second validation reports that the agreement was already approved instead of failing.
        assertThat(http.getForObject("/api/convenios/validar/1-CM", String.class)).contains("ya había sido aprobado");
        // The unknown number is echoed HTML-escaped, so markup in the path is shown as text.
        assertThat(http.getForObject("/api/convenios/validar/<b>9-CM", String.class))
                .contains("No se encontró").contains("&lt;b&gt;9-CM").doesNotContain("<b>9-CM");
    }

    @Test
    void a14_migrarReutilizaEmpresaProfesorYTutor() throws Exception {
        // The company name has surrounding spaces and the tutor's DNI is only a dash, so matching
        // cannot rely on an exact name or a real DNI.
        String dto = "{'numeroAcuerdo':'M-1','empresa':{'nombre':' Nueva SA ','cif':'A9'},"
                + "'profesores':[{'nombre':'Luis','apellidos':'Mora'},{'nombre':'Segundo'}],"
                + "'tutoresEmpresa':[{'nombre':'Eva','apellidos':'Ros','dni':'-'}]}";
        ResponseEntity<String> primera = http.postForEntity("/api/convenios/migrar", j(dto), String.class);
        assertThat(primera.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        // Migrating the same data again must reuse the company, teacher and tutor, not duplicate
        // them.
        JsonNode segunda = post("/api/convenios/migrar", j(dto));

        JsonNode empresas = get("/api/empresas");
        assertThat(empresas.size()).isEqualTo(1);
        // The stored name is trimmed.
        assertThat(empresas.get(0).get("nombre").asText()).isEqualTo("Nueva SA");
        assertThat(get("/api/profesores").size()).isEqualTo(1);
        JsonNode tutores = get("/api/tutores");
        assertThat(tutores.size()).isEqualTo(1);
        // The migrated tutor is linked to the migrated company by its id.
        assertThat(tutores.get(0).get("empresaId").asText()).isEqualTo(empresas.get(0).get("id").asText());

        // Each migration still creates its own agreement.
        assertThat(get("/api/convenios").size()).isEqualTo(2);
        assertThat(segunda.get("empresa").get("id").asText()).isEqualTo(empresas.get(0).get("id").asText());
        // Only one teacher record exists after both runs, and the second agreement carries exactly
        // one teacher.
        assertThat(segunda.get("profesores").size()).isEqualTo(1);
        assertThat(segunda.get("tutoresEmpresa").get(0).get("id").asText()).isEqualTo(tutores.get(0).get("id").asText());

        // Sin CIF se busca por nombre; una empresa sin nombre no se migra
        post("/api/convenios/migrar", j("{'numeroAcuerdo':'M-2','empresa':{'nombre':'Nueva SA','cif':' '}}"));
        JsonNode sinNombre = post("/api/convenios/migrar", j("{'numeroAcuerdo':'M-3','empresa':{'cif':'A9'}}"));
        assertThat(get("/api/empresas").size()).isEqualTo(1);
        // A company without a name is not created, and the migrated agreement gets no company.
        assertThat(sinNombre.get("empresa").isNull()).isTrue();
    }

    @Test
    void erroresDeRegistros() throws Exception {
        crearConvenio("{'numeroAcuerdo':'1-CM'}");
        ResponseEntity<String> duplicado = crearConvenio("{'numeroAcuerdo':' 1-CM '}");
        // The number is compared after trimming, so " 1-CM " counts as a duplicate and gets 409
        // without being stored.
        assertThat(duplicado.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(get("/api/convenios").size()).isEqualTo(1);

        assertThat(http.getForEntity("/api/empresas/nadie", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(http.getForEntity("/api/profesores/nadie", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(delete("/api/profesores/nadie").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Updating an unknown contact is expected to end in a server error, unlike the 404 for
        // companies, and creates nothing.
        assertThat(put("/api/contactos/nadie", j("{'nombre':'X'}")).getStatusCode().is5xxServerError()).isTrue();
        assertThat(get("/api/contactos").size()).isZero();
        assertThat(http.getForObject("/api/convenios/validar/2-CM", String.class)).contains("No se encontró");
        // Validating an unknown number leaves the existing agreement pending.
        assertThat(get("/api/convenios").get(0).get("estado").asText()).isEqualTo("PENDIENTE_APROBACION");
    }
}
