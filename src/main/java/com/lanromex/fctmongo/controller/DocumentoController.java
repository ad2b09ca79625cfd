/*
 * Serves the REST endpoints under /api/documentos that list, download, generate and validate
 * documents tied to a Convenio. Most generation paths load the convenio through ConvenioService,
 * may cut its alumnos list down to one student or a subset, and call
 * sincronizarCamposPlanosTemplate. They then pack the convenio, type, template name and base
 * directory into a GenerarDocumentoContext for DocumentoService and read the PDF from the returned
 * Documento's bytes. The POST generators also fill in metadata, save the document as PENDIENTE and
 * request approval by email. The validar endpoints set estado to APROBADO or RECHAZADO, and the
 * descargar-oficial and descargar-anexo-validado routes serve only items whose estado is APROBADO.
 */
package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.Documento;
import com.lanromex.fctmongo.repository.ConvenioRepository;
import com.lanromex.fctmongo.repository.DocumentoRepository;
import com.lanromex.fctmongo.service.ConvenioService;
import com.lanromex.fctmongo.service.DocumentoService;
import com.lanromex.fctmongo.service.EmailService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * Lombok's RequiredArgsConstructor builds the constructor that Spring uses to inject the five
 * final fields. The class-level CrossOrigin applies to every endpoint, so the repeated annotations
 * on single methods add nothing further.
 */
@RestController
@RequestMapping("/api/documentos")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
public class DocumentoController {

    /**
     * The services handle generation and the detailed convenio lookup. The repositories are used
     * directly for plain findById, save and the derived queries.
     */
    private final DocumentoService documentoService;
    private final ConvenioService convenioService;
    private final ConvenioRepository convenioRepository;
    private final EmailService emailService;
    private final DocumentoRepository documentoRepository;

    @GetMapping
    public ResponseEntity<List<Documento>> listarTodos() {
        // Returns every document the service yields, always with status 200.
        return ResponseEntity.ok(documentoService.obtenerTodos());
    }

    @GetMapping("/{id}")
    public ResponseEntity<Resource> descargar(@PathVariable String id) throws Exception {
        // Exceptions are not caught here and go on to Spring's error handling, unlike the
        // endpoints further down that turn them into a 500 with an empty body.
        Resource resource = documentoService.descargar(id);
        // The octet-stream type and the attachment disposition tell the browser to save the file.
        // The file name is copied unchanged from the Resource into the quoted header value.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @GetMapping("/pdf/{id}")
    public ResponseEntity<Resource> descargarPdf(@PathVariable String id) throws Exception {
        Resource resource = documentoService.descargarPdf(id);
        // Same as descargar, but the PDF content type and the inline disposition let the browser
        // show the file instead of saving it.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @GetMapping("/alumno/{alumnoId}")
    public ResponseEntity<List<Documento>> porAlumno(@PathVariable String alumnoId) {
        // Delegates the filter to the service, which decides how documents are matched to the
        // student id.
        return ResponseEntity.ok(documentoService.buscarPorAlumno(alumnoId));
    }

    @GetMapping("/convenio/{convenioId}")
    public ResponseEntity<List<Documento>> porConvenio(@PathVariable String convenioId) {
        // Goes through the service, whereas obtenerDocumentosPorConvenio below queries the
        // repository directly.
        return ResponseEntity.ok(documentoService.buscarPorConvenio(convenioId));
    }

    /**
     * Devuelve el PDF oficial de un convenio APROBADO para su descarga.
     */
    @GetMapping("/descargar-oficial/{convenioId}")
    public ResponseEntity<byte[]> descargarPdfOficialAprobado(@PathVariable String convenioId) {
        try {
            // Uses the plain repository lookup rather than the detailed service lookup, because
            // only estado and numeroAcuerdo are read from the convenio.
            Optional<Convenio> convenioOpt = convenioRepository.findById(convenioId);
            if (convenioOpt.isEmpty()) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            Convenio convenio = convenioOpt.get();

            // The literal comes first, so a null estado counts as not approved and gives 403
            // rather than throwing.
            if (!"APROBADO".equals(convenio.getEstado())) {
                return new ResponseEntity<>(HttpStatus.FORBIDDEN);
            }

            // The bytes come from the service's draft method for this convenio. The estado check
            // above is the only gate before they are served.
            byte[] pdfBytes = documentoService.obtenerBytesBorradorConvenio(convenioId);

            // A null or zero-length result is reported as 404, not as 500.
            if (pdfBytes == null || pdfBytes.length == 0) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_PDF);
            // The file name is built from numeroAcuerdo. For example, CV-12 gives
            // Convenio_Oficial_CV-12.pdf, and a null number gives Convenio_Oficial_null.pdf.
            headers.setContentDispositionFormData("attachment", "Convenio_Oficial_" + convenio.getNumeroAcuerdo() + ".pdf");

            return new ResponseEntity<>(pdfBytes, headers, HttpStatus.OK);

        } catch (Exception e) {
            // Any failure, including in the repository or the service, is logged to stderr and
            // answered with a 500 and no body.
            System.err.println("❌ Error en la descarga del PDF oficial: " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
        * Endpoint general que genera y devuelve los Anexos 4 y 5
    * a partir del convenio indicado o de un convenio vacío.
     */
  @GetMapping("/anexo/global/{numeroAnexo}/{targetId}")
public ResponseEntity<byte[]> descargarAnexoGlobal(@PathVariable int numeroAnexo, @PathVariable String targetId) {
    try {
        Convenio convenioDto = null;
        // Built before the number is validated. For example, 4 gives anexo_4_template.docx.
        String nombrePlantilla = "anexo_" + numeroAnexo + "_template.docx";

        // 1. Obtenemos el contexto base (Clave para que los Anexos 4 y 5 rellenen sus cuadros)
        if (numeroAnexo == 4) {
            // Only annex 4 uses targetId as a convenio id. Annex 5 ignores it completely.
            convenioDto = convenioService.obtenerConvenioConDetallesPorId(targetId);
            if (convenioDto != null) {
                // Rellenamos los campos planos que usa la plantilla
                convenioDto.sincronizarCamposPlanosTemplate(); 
            }
        } else if (numeroAnexo == 5) {
            // Para el anexo 5 global se parte de un convenio vacío
            convenioDto = new Convenio();
            // Annex 5 starts from a freshly constructed Convenio, so its flat fields are synced
            // from an object with no loaded data.
            convenioDto.sincronizarCamposPlanosTemplate();
        } else {
            // Any number other than 4 or 5 gives 400 before any lookup or generation.
            return ResponseEntity.badRequest().build();
        }

        // Only the annex 4 branch can leave convenioDto null, when the service finds no convenio
        // for targetId.
        if (convenioDto == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        // 2. Generación del documento
        java.nio.file.Path baseDir = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"));
        // The context carries the type label, for example ANEXO_4, the template name and the
        // system temporary directory as the base directory.
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, "ANEXO_" + numeroAnexo, nombrePlantilla, baseDir);
        Documento documento = documentoService.generarDocumento(ctx);

        // A null Documento from the service is treated as a server error. A Documento with null
        // bytes is handled as 404 inside enviarRespuestaPdf.
        if (documento == null) return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();

        // The served name gets a timestamp suffix, for example Anexo_4_<millis>.pdf.
        return enviarRespuestaPdf(documento, "Anexo_" + numeroAnexo);

    } catch (Exception e) {
        System.err.println("❌ Error descargando anexo global " + numeroAnexo + ": " + e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
}

   /**
     * Genera el PDF de un anexo con los datos
     * de un único alumno del convenio.
     */
   @GetMapping("/anexo/alumno/{numeroAnexo}/{convenioId}/{alumnoId}")
public ResponseEntity<byte[]> descargarAnexoAlumno(
        @PathVariable int numeroAnexo,
        @PathVariable String convenioId,
        @PathVariable String alumnoId) {
    try {
        // Amparamos a los anexos 5, 6, 8 y 9
        if (numeroAnexo != 5 && numeroAnexo != 6 && numeroAnexo != 8 && numeroAnexo != 9) {
            return ResponseEntity.badRequest().build();
        }

        // 1. Recuperamos el convenio completo
        Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(convenioId);
        if (convenioDto == null) {
            // The empty 404 body comes from ResponseEntity.notFound().
            return ResponseEntity.notFound().build();
        }

        // 2. Dejamos en el convenio solo al alumno solicitado
        if (convenioDto.getAlumnos() != null) {
            // Changes the convenio's own list in place. If no student has the requested id, the
            // list ends up empty and generation still goes ahead with no student.
            convenioDto.getAlumnos().removeIf(a -> !a.getId().equals(alumnoId));
        }

        // 3. Mapeamos sus datos a los campos planos de la plantilla
        convenioDto.sincronizarCamposPlanosTemplate();

        // 4. Aseguramos la plantilla específica del anexo ('anexo_6_alumno_template.docx', etc.)
        String nombrePlantilla = "anexo_" + numeroAnexo + "_alumno_template.docx";
        // Like the global annex, it generates into the system temporary directory.
        java.nio.file.Path baseDir = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"));

        // Generamos el binario pasándole el convenio aislado en la variable 'ctx'
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, "ANEXO_" + numeroAnexo, nombrePlantilla, baseDir);
        Documento documento = documentoService.generarDocumento(ctx);

        if (documento == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        // The response name is Anexo_<n>_Alumno_<millis>.pdf.
        return enviarRespuestaPdf(documento, "Anexo_" + numeroAnexo + "_Alumno");

    } catch (Exception e) {
        System.err.println("❌ Error descargando anexo individual " + numeroAnexo + " para alumno: " + e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
}
    /**
     * Lista los documentos registrados para un convenio.
     */
    @GetMapping("/por-convenio/{convenioId}")
    public ResponseEntity<List<Documento>> obtenerDocumentosPorConvenio(@PathVariable String convenioId) {
        try {
            // Goes straight to the repository query by convenio id. An empty match gives an empty
            // list with status 200.
            List<Documento> historial = documentoRepository.findByConvenioId(convenioId);
            return ResponseEntity.ok(historial);
        } catch (Exception e) {
            // Any repository exception is turned into a 500 with no body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
 * Regenera y devuelve el PDF de un documento en estado APROBADO.
 */
@GetMapping("/descargar-anexo-validado/{documentoId}")
public ResponseEntity<byte[]> descargarAnexoValidado(@PathVariable String documentoId) {
    try {
        // Looks up the stored Documento itself, then later rebuilds its PDF instead of returning
        // the stored bytes.
        Optional<Documento> docOpt = documentoRepository.findById(documentoId);
        if (docOpt.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        Documento documento = docOpt.get();

        // 🔒 Candado de seguridad administrativa
        if (!"APROBADO".equals(documento.getEstado())) {
            System.err.println("🔒 [SEGURIDAD] Intento de descarga denegado. El documento " + documentoId + " está en estado: " + documento.getEstado());
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        // 1. Extraemos los datos vivos del convenio
        Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(documento.getConvenioId());
        // El Anexo 5 colectivo no tiene un convenio propio: se parte de uno vacío con sus alumnos y su curso
        if (convenioDto == null && "COLECTIVO".equals(documento.getConvenioId())) {
            convenioDto = new Convenio();
            // Copies the stored list, so the removeIf below cannot change the Documento's own
            // alumnos list.
            convenioDto.setAlumnos(new ArrayList<>(documento.getAlumnos()));
            convenioDto.setCursoAcademico(documento.getCursoAcademico());
        }
        // Reached when the stored convenioId no longer resolves and is not COLECTIVO.
        if (convenioDto == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        // Si el documento tiene alumnos, dejamos solo a esos alumnos
        if (documento.getAlumnos() != null && !documento.getAlumnos().isEmpty()) {
            // The ids are collected into an unmodifiable list, and contains checks it linearly for
            // each student.
            List<String> idsAlumnos = documento.getAlumnos().stream().map(Alumno::getId).toList();
            if (convenioDto.getAlumnos() != null) {
                // In the COLECTIVO case the list was built from those same students, so nothing is
                // removed unless ids repeat or are missing.
                convenioDto.getAlumnos().removeIf(a -> !idsAlumnos.contains(a.getId()));
            }
        }

        // 2. Rellenamos los campos planos que usa la plantilla
        convenioDto.sincronizarCamposPlanosTemplate();

        // Preparamos el nombre de la plantilla
        String nombrePlantilla = documento.getTipo().toLowerCase() + "_template.docx";

        // 3. Generamos el binario
        java.nio.file.Path baseDir = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"));
        // Uses the system temporary directory, as the other GET generators do, rather than the
        // documentos/firmados folder the POST generators use.
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, documento.getTipo(), nombrePlantilla, baseDir);
        
        Documento documentoCompilado = documentoService.generarDocumento(ctx);

        // A missing result or missing bytes gives 404, not 500.
        if (documentoCompilado == null || documentoCompilado.getBytes() == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_PDF);
        // The download name is the nombreFichero stored when the document was created, for example
        // Anexo_6_<numeroAcuerdo>.pdf.
        headers.setContentDispositionFormData("attachment", documento.getNombreFichero());

        return new ResponseEntity<>(documentoCompilado.getBytes(), headers, HttpStatus.OK);

    } catch (Exception e) {
        System.err.println("❌ Fallo en la descarga del anexo autorizado: " + e.getMessage());
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

@GetMapping("/pendientes-y-autorizados")
    public ResponseEntity<List<Documento>> obtenerDocumentosNoFirmados() {
        // Returns every document whose estado is not FIRMADO, which includes PENDIENTE, APROBADO
        // and RECHAZADO.
        return ResponseEntity.ok(documentoRepository.findByEstadoNot("FIRMADO"));
    }
    /**
     * Cambia el estado del documento a APROBADO y devuelve
     * una página HTML de confirmación.
     */
    @GetMapping("/validar/aprobar/{documentoId}")
    public ResponseEntity<String> aprobarDocumento(@PathVariable String documentoId) {
        try {
            Optional<Documento> docOpt = documentoRepository.findById(documentoId);
            if (docOpt.isEmpty()) {
                // The id is passed through HtmlUtils.htmlEscape before it is placed in the HTML
                // error body.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("<h3>Error:</h3><p>El documento con ID " + HtmlUtils.htmlEscape(documentoId) + " no existe.</p>");
            }

            Documento doc = docOpt.get();
            // Overwrites estado whatever its current value is, so a rejected document can later be
            // approved and the reverse.
            doc.setEstado("APROBADO");
            // Saves the whole document, including its bytes, with only estado changed.
            documentoRepository.save(doc);

            System.out.println("✅ [MONGO] Documento " + documentoId + " marcado como APROBADO.");

            // Página HTML de confirmación
            String htmlResponse = "<div style='font-family:sans-serif; text-align:center; margin-top:50px;'>" +
                    "<h2 style='color:#198754;'>✔ ¡Documento Autorizado con Éxito!</h2>" +
                    "<p>El estado ha sido actualizado a <b>APROBADO</b> en el sistema.</p>" +
                    "</div>";

            // The confirmation is returned as a plain String body. Its content type is chosen by
            // Spring's message converters, because none is set here.
            return ResponseEntity.ok().body(htmlResponse);
        } catch (Exception e) {
            // The exception message is placed unescaped in the 500 body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al aprobar: " + e.getMessage());
        }
    }

    /**
     * Cambia el estado del documento a RECHAZADO y devuelve
     * una página HTML de confirmación.
     */
    @GetMapping("/validar/rechazar/{documentoId}")
    public ResponseEntity<String> rechazarDocumento(@PathVariable String documentoId) {
        try {
            Optional<Documento> docOpt = documentoRepository.findById(documentoId);
            if (docOpt.isEmpty()) {
                // The same escaped not-found body as aprobarDocumento.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("<h3>Error:</h3><p>El documento con ID " + HtmlUtils.htmlEscape(documentoId) + " no existe.</p>");
            }

            Documento doc = docOpt.get();
            // Sets estado to RECHAZADO. descargarAnexoValidado then refuses the document until it
            // is approved again.
            doc.setEstado("RECHAZADO");
            documentoRepository.save(doc);

            System.out.println("❌ [MONGO] Documento " + documentoId + " marcado como RECHAZADO.");

            // Página HTML de confirmación
            String htmlResponse = "<div style='font-family:sans-serif; text-align:center; margin-top:50px;'>" +
                    "<h2 style='color:#dc3545;'>✖ Documento Rechazado</h2>" +
                    "<p>El documento ha sido marcado como <b>RECHAZADO</b>. Se notificará al gestor.</p>" +
                    "</div>";

            // Returns the confirmation page with status 200.
            return ResponseEntity.ok().body(htmlResponse);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al rechazar: " + e.getMessage());
        }
    }
    /**
     * Genera un convenio o anexo a partir de la petición, lo guarda
     * en estado PENDIENTE y solicita su aprobación por correo.
     */
    @PostMapping
    public ResponseEntity<Documento> generar(@RequestBody Documento request) throws IOException {
        // A relative path, so it resolves against the process's working directory.
        final String BASE_DIR = "documentos/firmados";

        // 1. Recuperamos el convenio con sus detalles
        Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(request.getConvenioId());
        if (convenioDto == null) {
            throw new RuntimeException("No se encontraron los detalles completos para el Convenio ID: " + request.getConvenioId());
        }

        // Sincronizamos el curso académico dinámico si viene informado desde el Frontend
        if (request.getCursoAcademico() != null && !request.getCursoAcademico().isBlank()) {
            convenioDto.setCursoAcademico(request.getCursoAcademico());
        }

        // Rellenamos los campos planos que usa la plantilla
        convenioDto.sincronizarCamposPlanosTemplate();

        // 2. Ensamblamos la plantilla dinámica en el contexto que exige el Service
        String tipoDoc = request.getTipo().toUpperCase(); // "CONVENIO" o "ANEXO_4"
        String plantilla = tipoDoc.toLowerCase() + ".docx"; // "convenio.docx" o "anexo_4.docx"

        GenerarDocumentoContext ctx = new GenerarDocumentoContext(
                convenioDto,
                tipoDoc,
                plantilla,
                java.nio.file.Path.of(BASE_DIR)
        );

        // 3. Generamos el documento PDF
        Documento documentoGenerado = documentoService.generarDocumento(ctx);

        if (documentoGenerado == null) {
            throw new RuntimeException("Error interno al instanciar el archivo binario.");
        }

        // 4. Completamos los metadatos del documento
        documentoGenerado.setConvenioId(request.getConvenioId());
        documentoGenerado.setCursoAcademico(convenioDto.getCursoAcademico());
        documentoGenerado.setTipo(tipoDoc);
        documentoGenerado.setEstado("PENDIENTE");
        documentoGenerado.setFechaGeneracion(LocalDateTime.now());

        // Chooses between two names only: CONVENIO gets Convenio_<numeroAcuerdo>.pdf, and every
        // other type gets Anexo_4_<numeroAcuerdo>.pdf.
        if ("CONVENIO".equals(tipoDoc)) {
            documentoGenerado.setNombreFichero("Convenio_" + convenioDto.getNumeroAcuerdo() + ".pdf");
        } else {
            documentoGenerado.setNombreFichero("Anexo_4_" + convenioDto.getNumeroAcuerdo() + ".pdf");
        }

        // Guardamos la relación de alumnos vinculados a este documento
        if (convenioDto.getAlumnos() != null) {
            // Stores a copy of the student list, so later changes to the convenio's list do not
            // reach the saved document.
            documentoGenerado.setAlumnos(new ArrayList<>(convenioDto.getAlumnos()));
        }

        // Saves before the email is sent, so the PENDIENTE record and its id exist even if the
        // email fails. That id goes into the approval request.
        Documento docGuardado = documentoRepository.save(documentoGenerado);
        System.out.println("💾 [MONGO] Documento de tipo general [" + tipoDoc + "] creado con ID: " + docGuardado.getId());

        // Enviamos la solicitud de aprobación por correo
        try {
            byte[] pdfBytes = docGuardado.getBytes();
            // Falls back to a fixed label when the convenio has no empresa.
            String nombreEmpresa = (convenioDto.getEmpresa() != null) ? convenioDto.getEmpresa().getNombre() : "Empresa no especificada";

            emailService.enviarSolicitudAprobacion(
                    convenioDto.getNumeroAcuerdo(),
                    nombreEmpresa,
                    pdfBytes,
                    docGuardado.getId(),
                    docGuardado.getTipo()
            );
        } catch (Exception e) {
            System.err.println("⚠️ Documento guardado pero falló el envío del email: " + e.getMessage());
        }

        return ResponseEntity.ok(docGuardado);
    }

    /**
     * Genera el Anexo 5 colectivo a partir de una lista de IDs de convenio
     * recibida en el cuerpo de la petición.
     */
    @PostMapping("/anexo5")
    @CrossOrigin(origins = "*")
   public ResponseEntity<String> solicitarAprobacionAnexo5(@RequestBody List<String> convenioIds) {
        try {
            // A null or empty body gives 400 before any lookup.
            if (convenioIds == null || convenioIds.isEmpty()) {
                System.err.println("⚠️ [POST ANEXO 5] Rechazado: La lista de IDs enviada en el Body llegó vacía.");
                return ResponseEntity.badRequest().body("Debe proporcionar al menos un ID de convenio en el cuerpo.");
            }

            System.out.println("\n🔥 ====== [INICIO: POST ANEXO 5 COLECTIVO DESDE BODY JSON] ======");
            System.out.println("  -> 📦 Ráfaga masiva NoSQL detectada. IDs recibidos en Body: " + convenioIds.size());

            List<Convenio> listaConveniosDto = new ArrayList<>();
            List<Alumno> todosLosAlumnos = new ArrayList<>();
            StringBuilder acuerdosStringBuilder = new StringBuilder();

            // Recorremos la lista de IDs que viene en el JSON
            for (String id : convenioIds) {
                // Null or blank ids are skipped silently, and so are ids the service cannot
                // resolve. Duplicate ids are processed again, which repeats their students and
                // agreement numbers.
                if (id != null && !id.isBlank()) {
                    // Extraemos el convenio completo
                    Convenio convenio = convenioService.obtenerConvenioConDetallesPorId(id);

                    if (convenio != null) {
                        // Rellenamos los campos planos que usa la plantilla
                        convenio.sincronizarCamposPlanosTemplate();
                        listaConveniosDto.add(convenio);

                        // Consolidar la lista global de todos los alumnos implicados en todas las empresas seleccionadas
                        if (convenio.getAlumnos() != null) {
                            // Students from all convenios are gathered into one list in request
                            // order, with no duplicates removed.
                            todosLosAlumnos.addAll(convenio.getAlumnos());
                        }

                        // Acumular números de acuerdo para referencia del email
                        if (acuerdosStringBuilder.length() > 0) {
                            acuerdosStringBuilder.append(", ");
                        }
                        acuerdosStringBuilder.append(convenio.getNumeroAcuerdo());
                    }
                }
            }

            // Reached when every id was blank or unresolved. The result is 404.
            if (listaConveniosDto.isEmpty()) {
                System.err.println("❌ [POST ANEXO 5] Fallo: No se localizaron documentos reales para esos IDs en MongoDB.");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("No se localizaron convenios válidos.");
            }

            // Extraemos el periodo común (asumimos que todas las empresas seleccionadas están en el mismo curso)
            String cursoAcademico = listaConveniosDto.get(0).getCursoAcademico() != null
                    ? listaConveniosDto.get(0).getCursoAcademico()
                    : "";

            java.nio.file.Path directorioFinal = java.nio.file.Paths.get("documentos", "firmados");

            System.out.println("  -> 🎯 Compilando plantilla colectiva con el periodo escolar: [" + cursoAcademico + "]");
            System.out.println("  -> 🏢 Relación resumida de Acuerdos a firmar: [" + acuerdosStringBuilder.toString() + "]");

            // Delegamos la generación en el servicio
            Documento documentoFinal = documentoService.generarDocumentoColectivoAnexo5(
                    listaConveniosDto,
                    "anexo_5.docx",
                    cursoAcademico,
                    directorioFinal
            );

            if (documentoFinal == null) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al generar el Anexo 5 físico.");
            }

            // Finalizamos la configuración del Documento para el registro en NoSQL
            documentoFinal.setTipo("ANEXO_5");
            // The name carries a millisecond timestamp instead of an agreement number, because the
            // document covers several convenios.
            documentoFinal.setNombreFichero("Anexo_5_Colectivo_" + System.currentTimeMillis() + ".pdf");
            documentoFinal.setEstado("PENDIENTE");
            documentoFinal.setFechaGeneracion(LocalDateTime.now());
            documentoFinal.setCursoAcademico(cursoAcademico);
            // Stores the combined student list. descargarAnexoValidado later rebuilds the
            // collective convenio from it.
            documentoFinal.setAlumnos(todosLosAlumnos);

            // Como es una solicitud que agrupa a múltiples convenios, de referencia usamos COLECTIVO
            documentoFinal.setConvenioId("COLECTIVO");

            Documento docGuardado = documentoRepository.save(documentoFinal);
            System.out.println("💾 [MONGO] Anexo 5 Colectivo consolidado en NoSQL con ID de documento: " + docGuardado.getId());

            // Notificamos al Jefe de Estudios por correo de este lote consolidado
            try {
                byte[] pdfBytes = docGuardado.getBytes();
                String listaAcuerdos = acuerdosStringBuilder.toString();

                // The comma-joined agreement numbers are passed where the single-convenio
                // endpoints pass one numeroAcuerdo.
                emailService.enviarSolicitudAprobacion(
                        listaAcuerdos,
                        "Múltiples Empresas (Anexo 5 Colectivo)",
                        pdfBytes,
                        docGuardado.getId(),
                        docGuardado.getTipo()
                );
                System.out.println("📨 [EMAIL] Solicitud colectiva notificada con éxito al Jefe de Estudios.");
            } catch (Exception e) {
                System.err.println("⚠️ [EMAIL WARNING] Anexo 5 guardado pero falló el envío del email: " + e.getMessage());
            }

            System.out.println("✅ ====== [FIN: POST ANEXO 5 CON UNIFICACIÓN COMPLETA] ======\n");
            // Success returns the text OK, not the saved document, so the caller does not receive
            // its id.
            return ResponseEntity.ok("OK");

        } catch (Exception e) {
            System.err.println("❌ Error crítico en endpoint POST anexo5: " + e.getMessage());
            // Only this endpoint and anexo9 also print the stack trace, in addition to the
            // message.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al procesar el Anexo 5 Colectivo.");
        }

    }
    /**
     * Genera y registra el Anexo 6 de un alumno.
     * @param alumnoId El ID único del alumno en MongoDB para acotar la matriz.
     * @param convenioId El ID del convenio asociado para recuperar docentes y periodos.
     */
@PostMapping("/anexo6/{alumnoId}")
public ResponseEntity<String> solicitarAprobacionAnexo6(
        @PathVariable String alumnoId,
        @RequestParam String convenioId) {

    try {
        // 1. Recuperamos el convenio con su plan de formación
        Convenio convenioDto = convenioService.obtenerConvenioConPlanFormacionAnexo6(convenioId);
        if (convenioDto == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Convenio no localizado.");
        }

        if (convenioDto.getAlumnos() != null) {
            // Narrows the convenio to the requested student before the template sync, as the other
            // per-student endpoints do.
            convenioDto.getAlumnos().removeIf(a -> !a.getId().equals(alumnoId));
        }
        // 2. Mapeo de los campos planos para la plantilla
        convenioDto.sincronizarCamposPlanosTemplate();

        // 3. Generación del documento
        java.nio.file.Path directorioFinal = java.nio.file.Paths.get("documentos", "firmados");

        // The context is built and generarDocumentoAnexo6 is called on the same source line. The
        // relative documentos/firmados folder is the target.
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, "ANEXO_6", "anexo_6.docx", directorioFinal);        Documento documentoFinal = documentoService.generarDocumentoAnexo6(ctx);

        if (documentoFinal == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al generar el archivo físico.");
        }

        // 4. Vinculamos sus identificadores esenciales a la colección de documentos
        documentoFinal.setConvenioId(convenioId); 
        documentoFinal.setCursoAcademico(convenioDto.getCursoAcademico());
        
        documentoFinal.setTipo("ANEXO_6");
        // Named after the agreement number with no student id. Two students of the same convenio
        // therefore get the same nombreFichero.
        documentoFinal.setNombreFichero("Anexo_6_" + convenioDto.getNumeroAcuerdo() + ".pdf");
        documentoFinal.setEstado("PENDIENTE");
        documentoFinal.setFechaGeneracion(LocalDateTime.now());

        // Referenciamos el alumno específico si el sistema lo necesita para el listado
        List<Alumno> listaAlumnos = new ArrayList<>();
        if (convenioDto.getAlumnos() != null) {
            convenioDto.getAlumnos().stream()
                    .filter(a -> a.getId().equals(alumnoId))
                    .findFirst().ifPresent(listaAlumnos::add);
        }
        documentoFinal.setAlumnos(listaAlumnos);

        // 5. Guardamos en MongoDB
        Documento docGuardado = documentoRepository.save(documentoFinal);
        System.out.println("💾 [MONGO] Anexo 6 creado con ID: " + docGuardado.getId() + " y estado: " + docGuardado.getEstado());

        // 6. Envío del correo de solicitud de aprobación
        try {
            // The bytes attached to the email are read from the saved document.
            byte[] pdfBytes = docGuardado.getBytes();
            String nombreEmpresa = (convenioDto.getEmpresa() != null) ? convenioDto.getEmpresa().getNombre() : "Empresa no especificada";
            
            emailService.enviarSolicitudAprobacion(
                    convenioDto.getNumeroAcuerdo(),
                    nombreEmpresa,
                    pdfBytes,
                    docGuardado.getId(),
                    docGuardado.getTipo()
            );
        } catch (Exception e) {
            System.err.println("⚠️ Documento guardado pero falló el envío del email: " + e.getMessage());
        }

        // Returns the text OK whether or not the email was sent.
        return ResponseEntity.ok("OK");

    } catch (Exception e) {
        System.err.println("❌ Error en anexo6: " + e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al procesar el Anexo 6.");
    }
}

/**
 * Follows the same flow as annex 6, but loads the convenio with obtenerConvenioConDetallesPorId
 * and generates with generarDocumentoAnexo8.
 */
@PostMapping("/anexo8/{alumnoId}")
public ResponseEntity<String> solicitarAprobacionAnexo8(
        @PathVariable String alumnoId,
        @RequestParam String convenioId) {

    try {
        Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(convenioId);
        if (convenioDto == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Convenio no localizado.");
        }

        if (convenioDto.getAlumnos() != null) {
            // Keeps only the requested student in the convenio's list before the template fields
            // are synced.
            convenioDto.getAlumnos().removeIf(a -> !a.getId().equals(alumnoId));
        }
        convenioDto.sincronizarCamposPlanosTemplate();
        java.nio.file.Path directorioFinal = java.nio.file.Paths.get("documentos", "firmados");

        // Builds the context and calls the annex 8 generator on the same source line.
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, "ANEXO_8", "anexo_8.docx", directorioFinal);        Documento documentoFinal = documentoService.generarDocumentoAnexo8(ctx);

        if (documentoFinal == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al generar el Anexo 8 físico.");
        }

        documentoFinal.setConvenioId(convenioId);
        documentoFinal.setCursoAcademico(convenioDto.getCursoAcademico());
        documentoFinal.setTipo("ANEXO_8");
        // Like annex 6, the name depends only on the agreement number.
        documentoFinal.setNombreFichero("Anexo_8_" + convenioDto.getNumeroAcuerdo() + ".pdf");
        documentoFinal.setEstado("PENDIENTE");
        documentoFinal.setFechaGeneracion(LocalDateTime.now());

        // At most one student is stored, and none if the id did not match.
        List<Alumno> listaAlumnos = new ArrayList<>();
        if (convenioDto.getAlumnos() != null) {
            convenioDto.getAlumnos().stream()
                    .filter(a -> a.getId().equals(alumnoId))
                    .findFirst().ifPresent(listaAlumnos::add);
        }
        documentoFinal.setAlumnos(listaAlumnos);

        // Saved before the email, as in the other generators.
        Documento docGuardado = documentoRepository.save(documentoFinal);
        System.out.println("💾 [MONGO] Anexo 8 creado con ID: " + docGuardado.getId() + " y estado: " + docGuardado.getEstado());

        // Email failures are logged and do not affect the OK response.
        try {
            byte[] pdfBytes = docGuardado.getBytes();
            String nombreEmpresa = (convenioDto.getEmpresa() != null) ? convenioDto.getEmpresa().getNombre() : "Empresa no especificada";
            
            emailService.enviarSolicitudAprobacion(
                    convenioDto.getNumeroAcuerdo(),
                    nombreEmpresa,
                    pdfBytes,
                    docGuardado.getId(),
                    docGuardado.getTipo()
            );
        } catch (Exception e) {
            System.err.println("⚠️ Documento guardado pero falló el envío del email: " + e.getMessage());
        }

        return ResponseEntity.ok("OK");
    } catch (Exception e) {
        System.err.println("❌ Error en anexo8: " + e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al procesar el Anexo 8.");
    }
}

/**
 * Follows the same flow as annex 8, with generarDocumentoAnexo9, an extra request log line and a
 * stack trace on failure.
 */
@PostMapping("/anexo9/{alumnoId}")
@CrossOrigin(origins = "*")
public ResponseEntity<String> solicitarAprobacionAnexo9(
        @PathVariable String alumnoId,
        @RequestParam String convenioId) {

    try {
        System.out.println("📡 [BACKEND] Recibida solicitud para generar Anexo 9. Alumno: " + alumnoId + " | Convenio: " + convenioId);

        Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(convenioId);
        if (convenioDto == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Convenio no localizado.");
        }

        if (convenioDto.getAlumnos() != null) {
            // Keeps only the requested student before the template sync.
            convenioDto.getAlumnos().removeIf(a -> !a.getId().equals(alumnoId));
        }
        convenioDto.sincronizarCamposPlanosTemplate();
        java.nio.file.Path directorioFinal = java.nio.file.Paths.get("documentos", "firmados");

        // Builds the context and calls the annex 9 generator on the same source line.
        GenerarDocumentoContext ctx = new GenerarDocumentoContext(convenioDto, "ANEXO_9", "anexo_9.docx", directorioFinal);        Documento documentoFinal = documentoService.generarDocumentoAnexo9(ctx);

        if (documentoFinal == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al generar el Anexo 9 físico.");
        }

        documentoFinal.setConvenioId(convenioId);
        documentoFinal.setCursoAcademico(convenioDto.getCursoAcademico());
        documentoFinal.setTipo("ANEXO_9");
        documentoFinal.setNombreFichero("Anexo_9_" + convenioDto.getNumeroAcuerdo() + ".pdf");
        documentoFinal.setEstado("PENDIENTE");
        documentoFinal.setFechaGeneracion(LocalDateTime.now());

        // Stores the one matching student, or an empty list.
        List<Alumno> listaAlumnos = new ArrayList<>();
        if (convenioDto.getAlumnos() != null) {
            convenioDto.getAlumnos().stream()
                    .filter(a -> a.getId().equals(alumnoId))
                    .findFirst().ifPresent(listaAlumnos::add);
        }
        documentoFinal.setAlumnos(listaAlumnos);

        // Saved as PENDIENTE first, so the email can carry the new document id.
        Documento docGuardado = documentoRepository.save(documentoFinal);
        System.out.println("💾 [MONGO] Anexo 9 creado con ID: " + docGuardado.getId() + " y estado: " + docGuardado.getEstado());

        try {
            byte[] pdfBytes = docGuardado.getBytes();
            String nombreEmpresa = (convenioDto.getEmpresa() != null) ? convenioDto.getEmpresa().getNombre() : "Empresa no especificada";
            
            emailService.enviarSolicitudAprobacion(
                    convenioDto.getNumeroAcuerdo(),
                    nombreEmpresa,
                    pdfBytes,
                    docGuardado.getId(),
                    docGuardado.getTipo()
            );
            // Logged only when enviarSolicitudAprobacion returns without throwing.
            System.out.println("✉️ [EMAIL] Correo del Anexo 9 enviado con éxito.");
        } catch (Exception e) {
            System.err.println("⚠️ Documento guardado pero falló el envío del email: " + e.getMessage());
        }

        return ResponseEntity.ok("OK");
    } catch (Exception e) {
        System.err.println("❌ Error en anexo9: " + e.getMessage());
        e.printStackTrace();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al procesar el Anexo 9.");
    }
}
    @PostMapping("/subir-firmado/{convenioId}")
    public ResponseEntity<String> subirPdfFirmado(
            @PathVariable String convenioId,
            @RequestParam("file") MultipartFile file) {
        try {
            // The convenio is looked up before the file is checked, so an unknown id gives 404
            // even when the upload is invalid.
            Optional<Convenio> convenioOpt = convenioRepository.findById(convenioId);
            if (convenioOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Convenio no localizado.");
            }

            Convenio convenio = convenioOpt.get();
            // The declared content type of the part must equal application/pdf exactly. A null
            // type, an empty file or a type with parameters gives 400.
            if (file.isEmpty() || !"application/pdf".equals(file.getContentType())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("El archivo debe ser un PDF válido.");
            }

            java.nio.file.Path carpetaDestino = java.nio.file.Paths.get("documentos", "firmados");
            // Creates documentos/firmados, relative to the working directory, the first time a
            // file is uploaded.
            if (Files.notExists(carpetaDestino)) {
                Files.createDirectories(carpetaDestino);
            }

            // For example, agreement CV-12 gives Convenio_Firmado_CV-12_<millis>.pdf. The
            // timestamp keeps repeated uploads for one convenio from sharing a name.
            String nombreArchivoFinal = "Convenio_Firmado_" + convenio.getNumeroAcuerdo() + "_" + System.currentTimeMillis() + ".pdf";

            // Ruta relativa del fichero dentro de la carpeta destino
            java.nio.file.Path rutaArchivoCompleta = carpetaDestino.resolve(nombreArchivoFinal);
            // Try-with-resources closes the upload stream. REPLACE_EXISTING overwrites a file that
            // already has the same name.
            try (InputStream entrada = file.getInputStream()) {
                Files.copy(entrada, rutaArchivoCompleta, StandardCopyOption.REPLACE_EXISTING);
            }

            // The convenio's estado is changed, not a Documento's. No Documento record is created
            // for the signed file.
            convenio.setEstado("FIRMADO");

            // Reemplazamos \\ por / para guardar la ruta con el mismo formato en cualquier sistema operativo
            String rutaParaBbdd = rutaArchivoCompleta.toString().replace("\\", "/"); // Resultado: "documentos/firmados/Convenio_Firmado....pdf"

            // Appends a line to the observations, treating null as "". Each upload adds one more
            // line.
            convenio.setObservaciones((convenio.getObservaciones() != null ? convenio.getObservaciones() : "")
                    + "\n[SISTEMA]: PDF Firmado archivado de forma relativa en: " + rutaParaBbdd);

            // Saved only after the file has been written. A copy failure jumps to the catch and
            // leaves estado and the observations unchanged.
            convenioRepository.save(convenio);
            return ResponseEntity.ok("Archivo guardado de forma relativa y estado consolidado.");
        } catch (Exception e) {
            System.err.println("❌ Fallo crítico al archivar el documento firmado de forma relativa: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error al archivar el archivo.");
        }
    }
    // Devuelve los bytes del documento como PDF en línea
    private ResponseEntity<byte[]> enviarRespuestaPdf(Documento doc, String prefix) {
    // Callers have already answered a null Documento with 500, so in practice the 404 below is
    // reached when the bytes are null.
    if (doc != null && doc.getBytes() != null) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_PDF);
        // The inline disposition and the name <prefix>_<millis>.pdf are built with Spring's
        // ContentDisposition builder.
        headers.setContentDisposition(ContentDisposition.inline().filename(prefix + "_" + System.currentTimeMillis() + ".pdf").build());
        return new ResponseEntity<>(doc.getBytes(), headers, HttpStatus.OK);
    }
    return ResponseEntity.notFound().build();
}
}
