/*
 * Drives document generation, mailing and approval end to end over HTTP against the application
 * started by PruebaHttpBase. Before each test, crearConvenio builds one agreement with a company,
 * a teacher, a tutor, one cycle and family, and two students with learning outcomes. Creating that
 * agreement already sends one email, so tests count messages cumulatively through correo(total).
 * The helpers open the .docx files at the paths the API returns, pull text or table columns out
 * with POI, check PDFs by their header or with OpenPDF's text extractor, and find stored documents
 * by type in the listing.
 */
package com.lanromex.fctmongo;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Trabajos B1–B13: documentos, correo y aprobación, por HTTP, sobre el contexto real.
 */
class DocumentosHttpTest extends PruebaHttpBase {

    /**
     * Single-quoted JSON fragment that j() turns into real JSON; it gives the first student three
     * learning outcomes, the last with no description, while the second student gets its own two
     * outcomes inline.
     */
    private static final String RAS = "'resultadosAprendizaje':[{'modulo':'Programación','reducido':'RA1','nombreDescripcion':'Escribe programas'},"
            + "{'modulo':'Bases de datos','reducido':'RA2','nombreDescripcion':'Diseña modelos'},{'modulo':'Sistemas','reducido':'RA3'}]";

    private String convenioId;

    @BeforeEach
    void crearConvenio() throws Exception {
        // The company is created first so that its stored JSON, with its generated id and its one
        // contact, can be spliced whole into the agreement body.
        JsonNode empresa = empresa("Talleres Ruiz", "B12345678");
        JsonNode profesor = post("/api/profesores", j("{'nombre':'Ana','apellidos':'García','dni':'1X','email':'ana@centro.es'}"));
        JsonNode tutor = post("/api/tutores", j("{'nombre':'Pedro','apellidos':'López','dni':'2Y','email':'pedro@ruiz.es'}"));
        // The first student's name contains a slash on purpose: b1 checks that the draft file name
        // turns it into an underscore.
        String cuerpo = "{'numeroAcuerdo':'1-CM','cursoAcademico':'2026/2027','fechaFirma':'2026-09-15','empresa':" + empresa
                + ",'profesores':[" + profesor + "],'tutoresEmpresa':[" + tutor + "],'ciclos':[{'nombre':'DAM'}],"
                + "'familiasProfesionales':[{'nombre':'Informática'}],'alumnos':["
                + "{'id':'al1','nombre':'Marta/Eva','apellidos':'Sanz','dni':'3Z','fechaInicio':'2027-03-01','totalHorasFormacion':400," + RAS + "},"
                + "{'id':'al2','nombre':'Jorge','apellidos':'Gil','dni':'4W','fechaInicio':'2027-04-05','totalHorasFormacion':370,"
                + "'resultadosAprendizaje':[{'modulo':'Redes','reducido':'RA4'},{'modulo':'Interfaces','reducido':'RA5'}]}]}";
        convenioId = post("/api/convenios", j(cuerpo.replace("\"", "'"))).get("id").asText();
    }

    /**
     * GreenMail counts every message since the last purge, so total is cumulative (the creation
     * mail is number 1); waits up to 20 seconds for that many and returns the newest.
     */
    private MimeMessage correo(int total) throws Exception {
        assertThat(CORREO.waitForIncomingEmail(20000, total)).isTrue();
        MimeMessage[] recibidos = CORREO.getReceivedMessages();
        return recibidos[recibidos.length - 1];
    }

    /** Comprueba el último correo: adjunto PDF y enlaces al documento; devuelve el nombre del adjunto. */
    private String comprobarCorreo(int total, String documentoId) throws Exception {
        // The message is expected to be multipart: part 0 is itself multipart with the body text
        // first, and part 1 is the attachment.
        MimeMessage m = correo(total);
        Multipart partes = (Multipart) m.getContent();
        String cuerpo = ((Multipart) partes.getBodyPart(0).getContent()).getBodyPart(0).getContent().toString();
        // The trailing quote after the id makes sure the link ends right after it, so a longer id
        // that merely starts with the same characters cannot pass.
        assertThat(cuerpo).contains("/api/documentos/validar/aprobar/" + documentoId + "'")
                .contains("/api/documentos/validar/rechazar/" + documentoId + "'");
        // Only the first four bytes are read; a PDF starts with the %PDF marker, so this checks
        // the attachment type without parsing it.
        assertThat(new String(partes.getBodyPart(1).getInputStream().readNBytes(4))).isEqualTo("%PDF");
        return partes.getBodyPart(1).getFileName();
    }

    private void esPdf(byte[] bytes) {
        // Checks only the header marker, not that the rest of the file is a valid PDF.
        assertThat(new String(bytes, 0, 4)).isEqualTo("%PDF");
    }

    private String textoPdf(byte[] pdf) throws Exception {
        // Only page 1 is searched, so expected text must fall on the first page.
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
    }

    private XWPFDocument word(String ruta) throws Exception {
        // Works because the test and the server share one process and file system, so the path the
        // API returns can be opened directly.
        return new XWPFDocument(Files.newInputStream(Path.of(ruta)));
    }

    private String texto(XWPFDocument doc) {
        return new XWPFWordExtractor(doc).getText();
    }

    private List<String> columna(XWPFTable tabla, int col) {
        // Returns one entry per row, header rows included, so index 0 is a header; callers skip
        // one or two header rows with subList.
        return tabla.getRows().stream().map((XWPFTableRow r) -> r.getCell(col).getText()).toList();
    }

    private JsonNode ultimo(String tipo) throws Exception {
        // Returns the first match, which is the newest because the listing comes newest first, as
        // b6 checks.
        for (JsonNode d : get("/api/documentos")) {
            if (d.get("tipo").asText().equals(tipo)) return d;
        }
        throw new AssertionError("Sin documento " + tipo);
    }

    private JsonNode generar(String tipo) throws Exception {
        // The requested course differs from the agreement's own, so b2 can check that the document
        // keeps the course from the request.
        return post("/api/documentos", j("{'convenioId':'" + convenioId + "','tipo':'" + tipo + "','cursoAcademico':'2027/2028'}"));
    }

    @Test
    void b1_crearConvenioEnviaElBorrador() throws Exception {
        // The agreement created before the test is expected to mail its draft, with the agreement
        // number in the subject, to the configured reviewer.
        MimeMessage m = correo(1);
        assertThat(m.getSubject()).contains("CONVENIO").contains("1-CM");
        assertThat(m.getAllRecipients()[0].toString()).isEqualTo("revisor@centro-educativo.example");
        Multipart partes = (Multipart) m.getContent();
        assertThat(partes.getBodyPart(1).getFileName()).isEqualTo("CONVENIO_1-CM.pdf");
        esPdf(partes.getBodyPart(1).getInputStream().readAllBytes());
        // The draft is expected in the temp directory, named from the first student's name in
        // lower case with the slash turned into an underscore, followed by the agreement id.
        String borrador = Path.of(System.getProperty("java.io.tmpdir"), "convenio_marta_eva_" + convenioId + ".docx").toString();
        // The absence of "{{" shows that every placeholder in the template was filled.
        assertThat(texto(word(borrador))).contains("Empresa: Talleres Ruiz", "Profesor: Ana", "Alumno: Marta").doesNotContain("{{");
    }

    @Test
    void b2_generarConvenioYAnexo4() throws Exception {
        // Consumes the creation mail first so that the next check waits for a second message.
        correo(1);
        // A lower-case type is sent here, yet the attachment is expected to carry the upper-case
        // name.
        JsonNode convenio = generar("convenio");
        assertThat(convenio.get("estado").asText()).isEqualTo("PENDIENTE");
        assertThat(convenio.get("cursoAcademico").asText()).isEqualTo("2027/2028");
        assertThat(comprobarCorreo(2, convenio.get("id").asText())).isEqualTo("CONVENIO_1-CM.pdf");
        String textoConvenio = texto(word(convenio.get("ruta").asText()));
        // Representative and position come from the single contact added by the empresa helper,
        // and the signing date, posted in ISO form, is expected as day/month/year.
        assertThat(textoConvenio).contains("Nº de acuerdo: 1-CM", "Curso académico: 2027/2028", "Fecha de firma: 15/09/2026",
                "Empresa: Talleres Ruiz", "CIF: B12345678", "Representante: Luis Ruiz", "Cargo: Gerente",
                "Profesor: Ana", "Alumno: Marta/Eva", "Ciclo formativo: DAM").doesNotContain("{{");
        esPdf(Files.readAllBytes(Path.of(convenio.get("rutaPdf").asText())));

        JsonNode anexo4 = generar("ANEXO_4");
        comprobarCorreo(3, anexo4.get("id").asText());
        XWPFDocument doc = word(anexo4.get("ruta").asText());
        assertThat(texto(doc)).contains("Familia profesional: Informática", "Ciclo formativo: DAM", "Tutor de empresa: Pedro",
                "DNI del tutor: 2Y").doesNotContain("{{");
        XWPFTable tabla = doc.getTables().get(0);
        // One header row plus one row per student, numbered with two zero-padded digits in
        // creation order.
        assertThat(columna(tabla, 0)).containsExactly("Nº", "01", "02");
        assertThat(columna(tabla, 2)).containsExactly("Nombre", "Marta/Eva", "Jorge");
        assertThat(columna(tabla, 6)).containsExactly("Inicio", "01/03/2027", "05/04/2027");
        esPdf(Files.readAllBytes(Path.of(anexo4.get("rutaPdf").asText())));
        // Both the agreement and annex 4 are expected under this agreement.
        assertThat(get("/api/documentos/convenio/" + convenioId).size()).isEqualTo(2);
    }

    @Test
    void b3_anexo5ColectivoUnaFilaPorAlumno() throws Exception {
        // A second, minimal agreement with one student lets the collective annex span two
        // agreements.
        String otro = post("/api/convenios", j("{'numeroAcuerdo':'2-CM','empresa':{'nombre':'Hostal Sol','municipio':'Toledo'},"
                + "'alumnos':[{'id':'al3','nombre':'Luz','apellidos':'Paz'}]}")).get("id").asText();
        // Waits for both creation mails so that the collective annex's mail is number 3.
        correo(2);
        // The endpoint takes a JSON list of agreement ids and answers the plain text OK instead of
        // the document.
        ResponseEntity<String> r = http.postForEntity("/api/documentos/anexo5", List.of(convenioId, otro), String.class);
        assertThat(r.getBody()).isEqualTo("OK");

        JsonNode doc = ultimo("ANEXO_5");
        assertThat(doc.get("estado").asText()).isEqualTo("PENDIENTE");
        // A collective annex is stored under the marker COLECTIVO instead of one agreement id, and
        // lists all 3 students from both agreements.
        assertThat(doc.get("convenioId").asText()).isEqualTo("COLECTIVO");
        assertThat(doc.get("alumnos").size()).isEqualTo(3);
        // The attachment name joins both agreement numbers with a comma and a space.
        assertThat(comprobarCorreo(3, doc.get("id").asText())).isEqualTo("ANEXO_5_1-CM, 2-CM.pdf");
        XWPFDocument word = word(doc.get("ruta").asText());
        // The second agreement has no course, so the course shown is the one from the first
        // agreement.
        assertThat(texto(word)).contains("Curso académico: 2026/2027");
        XWPFTable tabla = word.getTables().get(0);
        // Two header rows plus one row per student: 2 + 3 = 5.
        assertThat(tabla.getRows()).hasSize(5);
        assertThat(columna(tabla, 0).subList(2, 5)).containsExactly("01", "02", "03");
        assertThat(columna(tabla, 2).subList(2, 5)).containsExactly("Marta/Eva", "Jorge", "Luz");
        // Column 7 repeats each student's own company, so the third row shows the second
        // agreement's company.
        assertThat(columna(tabla, 7).subList(2, 5)).containsExactly("Talleres Ruiz", "Talleres Ruiz", "Hostal Sol");
        // Column 12 holds the teacher as name and surnames joined by a space.
        assertThat(columna(tabla, 12).get(2)).isEqualTo("Ana García");
        esPdf(Files.readAllBytes(Path.of(doc.get("rutaPdf").asText())));
    }

    @Test
    void b4_anexos6_8y9UnaFilaPorResultado() throws Exception {
        correo(1);
        // Starts at 1 for the creation mail; the pre-increment below expects 2, 3 and 4 for
        // annexes 6, 8 and 9.
        int total = 1;
        for (String n : List.of("6", "8", "9")) {
            assertThat(http.postForObject("/api/documentos/anexo" + n + "/al2?convenioId=" + convenioId, null, String.class)).isEqualTo("OK");
            JsonNode doc = ultimo("ANEXO_" + n);
            assertThat(doc.get("estado").asText()).isEqualTo("PENDIENTE");
            // A per-student annex lists only that student, here the second one.
            assertThat(doc.get("alumnos").findValuesAsText("id")).containsExactly("al2");
            comprobarCorreo(++total, doc.get("id").asText());

            XWPFDocument word = word(doc.get("ruta").asText());
            // The file name carries the student's name in lower case.
            assertThat(doc.get("ruta").asText()).contains("_jorge_");
            assertThat(texto(word)).contains("Alumno: Jorge", "Empresa: Talleres Ruiz", "CIF de la empresa: B12345678",
                    "Tutor: Pedro", "Fecha de inicio: 05/04/2027", "Total de horas: 370").doesNotContain("{{", "Marta");
            XWPFTable tabla = word.getTables().get(0);
            // One header row plus one row per learning outcome: the second student has two, so
            // there are 3 rows, and column 1 ends with the last outcome's short code.
            assertThat(columna(tabla, 0).subList(1, 3)).containsExactly("Redes", "Interfaces");
            assertThat(columna(tabla, 1)).hasSize(3).endsWith("RA5");
            esPdf(Files.readAllBytes(Path.of(doc.get("rutaPdf").asText())));
        }
        // Annex 9 adds a column headed "No superado" with an unticked box in each outcome row.
        assertThat(columna(word(ultimo("ANEXO_9").get("ruta").asText()).getTables().get(0), 3)).containsExactly("No superado", "☐", "☐");
    }

    @Test
    void b5_aprobarYRechazarDesdeElCorreo() throws Exception {
        // No mail wait is needed here; the test only checks the stored state.
        String id = generar("CONVENIO").get("id").asText();
        assertThat(http.getForObject("/api/documentos/validar/aprobar/" + id, String.class)).contains("APROBADO");
        assertThat(ultimo("CONVENIO").get("estado").asText()).isEqualTo("APROBADO");
        // Rejecting after approving is expected to replace the earlier decision.
        assertThat(http.getForObject("/api/documentos/validar/rechazar/" + id, String.class)).contains("RECHAZADO");
        assertThat(ultimo("CONVENIO").get("estado").asText()).isEqualTo("RECHAZADO");
    }

    @Test
    void b6_listadosDeDocumentos() throws Exception {
        generar("CONVENIO");
        http.postForObject("/api/documentos/anexo6/al2?convenioId=" + convenioId, null, String.class);
        // Newest first: annex 6 was generated after the agreement document.
        assertThat(get("/api/documentos").findValuesAsText("tipo")).containsExactly("ANEXO_6", "CONVENIO");
        assertThat(get("/api/documentos/convenio/" + convenioId).size()).isEqualTo(2);
        assertThat(get("/api/documentos/por-convenio/" + convenioId).size()).isEqualTo(2);
        // The agreement document covers every student of the agreement, while the annex 6 covers
        // only the second student, so the first student has 1 document and the second has 2.
        assertThat(get("/api/documentos/alumno/al1").findValuesAsText("tipo")).containsExactly("CONVENIO");
        assertThat(get("/api/documentos/alumno/al2").size()).isEqualTo(2);
        // Both documents are still pending and are expected in this listing.
        assertThat(get("/api/documentos/pendientes-y-autorizados").size()).isEqualTo(2);
    }

    @Test
    void b7_descargarWordYPdf() throws Exception {
        String id = generar("ANEXO_4").get("id").asText();
        // The bare id path returns the .docx bytes; the /pdf/ path returns the PDF with an
        // application/pdf content type.
        ResponseEntity<byte[]> docx = http.getForEntity("/api/documentos/" + id, byte[].class);
        assertThat(docx.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(texto(new XWPFDocument(new ByteArrayInputStream(docx.getBody())))).contains("Empresa: Talleres Ruiz");
        ResponseEntity<byte[]> pdf = http.getForEntity("/api/documentos/pdf/" + id, byte[].class);
        assertThat(pdf.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
        esPdf(pdf.getBody());
    }

    @Test
    void b8_pdfOficialSoloAprobado() throws Exception {
        // The official PDF is refused until the agreement itself is approved through the
        // validation-by-number endpoint.
        assertThat(http.getForEntity("/api/documentos/descargar-oficial/" + convenioId, byte[].class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        http.getForObject("/api/convenios/validar/1-CM", String.class);
        ResponseEntity<byte[]> r = http.getForEntity("/api/documentos/descargar-oficial/" + convenioId, byte[].class);
        // The download file name is built from the agreement number.
        assertThat(r.getHeaders().getContentDisposition().getFilename()).isEqualTo("Convenio_Oficial_1-CM.pdf");
        esPdf(r.getBody());
    }

    @Test
    void b9_regenerarDocumentoAprobado() throws Exception {
        http.postForObject("/api/documentos/anexo8/al1?convenioId=" + convenioId, null, String.class);
        String id = ultimo("ANEXO_8").get("id").asText();
        // A validated annex can only be downloaded once its document is approved.
        assertThat(http.getForEntity("/api/documentos/descargar-anexo-validado/" + id, byte[].class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        http.getForObject("/api/documentos/validar/aprobar/" + id, String.class);
        ResponseEntity<byte[]> r = http.getForEntity("/api/documentos/descargar-anexo-validado/" + id, byte[].class);
        assertThat(r.getHeaders().getContentDisposition().getFilename()).isEqualTo("Anexo_8_1-CM.pdf");
        esPdf(r.getBody());
        // After approval the stored path points to the relative folder documentos/firmados.
        assertThat(Path.of(ultimo("ANEXO_8").get("ruta").asText()).getParent()).isEqualTo(Path.of("documentos", "firmados"));

        // El Anexo 4 regenerado conserva a todos sus alumnos, y el Anexo 5 colectivo también se regenera
        String anexo4 = generar("ANEXO_4").get("id").asText();
        http.postForObject("/api/documentos/anexo5", List.of(convenioId), String.class);
        String anexo5 = ultimo("ANEXO_5").get("id").asText();
        for (String doc : List.of(anexo4, anexo5)) {
            http.getForObject("/api/documentos/validar/aprobar/" + doc, String.class);
        }
        // The approved annex 4 PDF must still contain both students after being regenerated.
        assertThat(textoPdf(http.getForObject("/api/documentos/descargar-anexo-validado/" + anexo4, byte[].class))).contains("Marta/Eva", "Jorge");
        ResponseEntity<byte[]> colectivo = http.getForEntity("/api/documentos/descargar-anexo-validado/" + anexo5, byte[].class);
        assertThat(colectivo.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(textoPdf(colectivo.getBody())).contains("2026/2027");
    }

    @Test
    void b10_anexosGlobales4y5() throws Exception {
        for (String n : List.of("4", "5")) {
            // Global annexes 4 and 5 come back directly as PDF bytes.
            ResponseEntity<byte[]> r = http.getForEntity("/api/documentos/anexo/global/" + n + "/" + convenioId, byte[].class);
            assertThat(r.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
            esPdf(r.getBody());
        }
    }

    @Test
    void b11_anexosDeUnAlumno() throws Exception {
        for (String n : List.of("5", "6", "8", "9")) {
            ResponseEntity<byte[]> r = http.getForEntity("/api/documentos/anexo/alumno/" + n + "/" + convenioId + "/al2", byte[].class);
            assertThat(r.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
            esPdf(r.getBody());
        }
        // Per-student downloads are built on the fly and never stored, so the listing stays empty.
        assertThat(get("/api/documentos").size()).isZero();
    }

    @Test
    void b12_subirConvenioFirmado() throws Exception {
        // The uploaded content starts with %PDF and is sent as application/pdf with a .pdf name.
        assertThat(subir(convenioId, "firmado.pdf", MediaType.APPLICATION_PDF, "%PDF-1.4 firmado").getStatusCode()).isEqualTo(HttpStatus.OK);
        JsonNode convenio = get("/api/convenios/" + convenioId);
        assertThat(convenio.get("estado").asText()).isEqualTo("FIRMADO");
        // Keeps what follows the archive marker in the observations; (?s) lets . match line
        // breaks, so earlier lines are dropped too.
        String ruta = convenio.get("observaciones").asText().replaceAll("(?s).*archivado de forma relativa en: ", "");
        assertThat(ruta).startsWith("documentos/firmados/Convenio_Firmado_1-CM_");
        // The archived file is expected to hold the uploaded bytes unchanged.
        assertThat(Files.readString(Path.of(ruta))).isEqualTo("%PDF-1.4 firmado");
    }

    private ResponseEntity<String> subir(String id, String nombre, MediaType tipo, String contenido) {
        HttpHeaders parte = new HttpHeaders();
        parte.setContentType(tipo);
        LinkedMultiValueMap<String, Object> cuerpo = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a file name, because a plain ByteArrayResource has none
        // and the part would not be sent as an uploaded file.
        cuerpo.add("file", new HttpEntity<>(new ByteArrayResource(contenido.getBytes()) {
            @Override
            public String getFilename() {
                return nombre;
            }
        }, parte));
        HttpHeaders cabeceras = new HttpHeaders();
        cabeceras.setContentType(MediaType.MULTIPART_FORM_DATA);
        return http.postForEntity("/api/documentos/subir-firmado/" + id, new HttpEntity<>(cuerpo, cabeceras), String.class);
    }

    @Test
    void b13_anexoVGlobalDelCentro() throws Exception {
        // The centre-wide annex V is served from the agreements API, not from the documents one,
        // and needs no agreement id.
        ResponseEntity<byte[]> r = http.getForEntity("/api/convenios/anexo/macro-global/5", byte[].class);
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(r.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
        esPdf(r.getBody());
    }

    @Test
    void erroresDeDocumentos() throws Exception {
        // An empty id list is a bad request, while a list holding an unknown id is not found.
        assertThat(http.postForEntity("/api/documentos/anexo5", List.of(), String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(http.postForEntity("/api/documentos/anexo5", List.of("nadie"), String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // 7 is not an accepted global annex number, and annex 4 has no per-student form, so both
        // give 400.
        assertThat(http.getForEntity("/api/documentos/anexo/global/7/" + convenioId, byte[].class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(http.getForEntity("/api/documentos/anexo/global/4/nadie", byte[].class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(http.getForEntity("/api/documentos/anexo/alumno/4/" + convenioId + "/al1", byte[].class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(http.getForEntity("/api/documentos/anexo/alumno/6/nadie/al1", byte[].class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // A non-PDF upload is rejected and leaves the agreement in its initial state.
        assertThat(subir(convenioId, "notas.txt", MediaType.TEXT_PLAIN, "hola").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(get("/api/convenios/" + convenioId).get("estado").asText()).isEqualTo("PENDIENTE_APROBACION");

        for (String ruta : List.of("/api/documentos/validar/aprobar/nadie", "/api/documentos/validar/rechazar/nadie",
                "/api/documentos/descargar-oficial/nadie", "/api/documentos/descargar-anexo-validado/nadie")) {
            assertThat(http.getForEntity(ruta, String.class).getStatusCode()).as(ruta).isEqualTo(HttpStatus.NOT_FOUND);
        }
        for (String n : List.of("6", "8", "9")) {
            assertThat(http.postForEntity("/api/documentos/anexo" + n + "/al1?convenioId=nadie", null, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        }
        assertThat(subir("nadie", "firmado.pdf", MediaType.APPLICATION_PDF, "%PDF").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // None of the failed calls may leave a stored document behind.
        assertThat(get("/api/documentos").size()).isZero();
    }
}
