/*
 * Turns convenio data into generated Word and PDF files and into Documento records that point at
 * them, and reads stored Documento records back for listing and download. Each generator takes the
 * Convenio held by a GenerarDocumentoContext (or a list of them) and lets TemplateService fill a
 * template in memory and write it to disk. The .docx path then goes to PdfConverter, and a new
 * Documento holding both paths is returned without being saved through documentoRepository. The
 * repository is used only by the lookup and download methods. obtenerBytesBorradorConvenio chains
 * the ConvenioService lookup and generarDocumento into the JVM temp directory, and turns any
 * failure into null.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.Documento;
import com.lanromex.fctmongo.repository.DocumentoRepository;
import com.lanromex.fctmongo.util.PdfConverter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;

@Service
public class DocumentoService {

    /**
     * This class only reads through the repository; none of the generators below saves the
     * Documento it builds.
     */
    private final DocumentoRepository documentoRepository;
    /**
     * Does the in-memory template filling and the disk writes for every generator in this class.
     */
    private final TemplateService templateService;
    private final ConvenioService convenioService;

    /**
     * Sorts newest first by swapping the compareTo arguments, so a later fechaGeneracion comes
     * before an earlier one. Every stored document needs a non-null fechaGeneracion for this to
     * work. The list from toList() is unmodifiable.
     */
    public List<Documento> obtenerTodos() {
        // Recuperamos todo, ordenamos por fecha descendente y devolvemos la lista
        return documentoRepository.findAll().stream()
                .sorted((d1, d2) -> d2.getFechaGeneracion().compareTo(d1.getFechaGeneracion()))
                .toList();
    }

    /**
     * Genera el borrador del convenio marco a partir de la plantilla .docx y
     * devuelve sus bytes, o null si no se pudo generar.
     */
    public byte[] obtenerBytesBorradorConvenio(String convenioId) {
        // The catch below takes every exception, including IllegalArgumentException and
        // IOException from generarDocumento. Callers therefore only ever get a byte array or null,
        // and must check for null.
        try {

            // 1. Obtenemos los detalles del convenio mediante el servicio ÚNICO centralizado
            Convenio convenioDto = convenioService.obtenerConvenioConDetallesPorId(convenioId);
            
            // A null from convenioService ends here with null rather than an exception, so both
            // failure paths of this method look the same to the caller.
            if (convenioDto == null) {
                System.err.println("❌ No se pudieron consolidar los detalles para el convenio ID: " + convenioId);
                return null;
            }

            // 3. Preparamos el contexto de generación y ejecutamos la construcción física
            // del Word.
            Path baseDir = Paths.get(System.getProperty("java.io.tmpdir"));
            // The type "CONVENIO" and template "convenio.docx" are fixed. generarDocumento
            // upper-cases the type and strips ".docx" from the template name to build the output
            // name.
            GenerarDocumentoContext ctx = new GenerarDocumentoContext(
                    convenioDto, "CONVENIO", "convenio.docx", baseDir);

            Documento documento = this.generarDocumento(ctx);
            if (documento == null)
                return null;

            // 4. Devolvemos los bytes del documento generado.
            return documento.getBytes();

        } catch (Exception e) {
            System.err.println("❌ Error al orquestar el contexto de aprobación con el Convenio: " + e.getMessage());
            return null;
        }
    }

    /**
     * Output names carry no timestamp: the template stem, the first student's name and the
     * convenio id. Generating the same convenio with the same template twice therefore targets the
     * same path in ctx.baseDir().
     */
    public Documento generarDocumento(GenerarDocumentoContext ctx) throws IOException {
        // 1. Normalizamos el tipo a mayúsculas nada más entrar
        String tipoNormalizado = ctx.tipoDocumento().toUpperCase();
        Convenio dto = ctx.datos();

        // --- Auditoría base de los datos recibidos ---
        if (dto == null) {
            // The check runs before sincronizarCamposPlanosTemplate and before any templating, so
            // nothing is written for a context without a Convenio.
            throw new IllegalArgumentException("Los datos del Convenio no pueden ser nulos");
        }

        // Sincronizamos los campos planos usados por la plantilla
        dto.sincronizarCamposPlanosTemplate();

        System.out.println("====== [INICIO: DocumentoService] ======");
        System.out.println("-> Tipo de documento: " + tipoNormalizado);
        System.out.println("-> ID Convenio a procesar: " + dto.getId());
        System.out.println("-> Nombre de Plantilla solicitada: " + ctx.plantilla());
        System.out.println("-> Empresa cargada: " + dto.getEmpresaNombre());
        System.out.println("-> Alumno cargado: " + dto.getAlumnoNombre());

        // 2. Procesamos el documento en memoria usando el motor de Apache POI
        System.out.println("-> Invocando procesamiento en memoria...");
        // The filled document exists only in this variable until escribirDocumentoADisco writes it
        // below.
        XWPFDocument docProcesado = templateService.procesarDocumentoEnMemoria(ctx);
        System.out.println("-> Procesamiento en memoria finalizado.");

        // 3. Extraemos el nombre real del alumno para el archivo de forma segura
        List<Alumno> listaAlumnos = dto.getAlumnos();
        // This fallback is used when the convenio has no students or the first one has no name.
        // Only the first student in the list ever names the file.
        String prefijoFichero = "empresa";

        if (listaAlumnos != null && !listaAlumnos.isEmpty()) {
            Alumno primerAlumno = listaAlumnos.get(0);
            if (primerAlumno != null && primerAlumno.getNombre() != null) {
                // Lower-cases, trims the ends, and turns each run of whitespace or path separators
                // into one underscore, so the file stays in baseDir. For example, " Ana  María "
                // becomes "ana_maría" and "Ana/Eva" becomes "ana_eva".
                prefijoFichero = primerAlumno.getNombre()
                        .toLowerCase()
                        .trim()
                        .replaceAll("[\\s/\\\\]+", "_");
            }
        }

        // Every occurrence of ".docx" or ".DOCX" is removed, not just a trailing one, and mixed
        // case such as ".Docx" stays. For template "convenio.docx", first student "Ana Gil" and
        // convenio id "42", the name becomes "convenio_ana_gil_42.docx".
        String extensionLimpia = ctx.plantilla().replace(".docx", "").replace(".DOCX", "");
        String nuevoNombreFichero = extensionLimpia + "_" + prefijoFichero + "_" + dto.getId() + ".docx";
        Path destino = ctx.baseDir().resolve(nuevoNombreFichero);

        System.out.println("-> Destino físico del archivo: " + destino.toAbsolutePath());

        // 4. Escribimos el documento procesado en el disco duro
        System.out.println("-> Escribiendo archivo a disco...");
        // The .docx must be on disk before the conversion, because PdfConverter gets only its
        // path.
        templateService.escribirDocumentoADisco(docProcesado, destino);
        System.out.println("-> Archivo escrito correctamente en disco.");

        System.out.println("-> Convirtiendo a PDF...");
        // The returned path is stored as rutaPdf, while the .docx stays on disk and is stored as
        // ruta.
        Path pdf = PdfConverter.convertirDocxAPdf(destino);
        System.out.println("-> PDF generado en: " + pdf.toAbsolutePath());

        // 5. Generamos la entidad Documento
        Documento documento = new Documento();
        // buscarPorConvenio finds the record through this field.
        documento.setConvenioId(dto.getId());
        // Guardamos la referencia histórica de los alumnos procesados
        documento.setAlumnos(new ArrayList<>(listaAlumnos != null ? listaAlumnos : List.of()));
        documento.setTipo(tipoNormalizado);
        // nombreFichero names the PDF, e.g. "convenio_ana_gil_42.pdf". replace acts on every
        // ".docx" in the name.
        documento.setNombreFichero(
                nuevoNombreFichero.replace(".docx", ".pdf")
        );
        documento.setRuta(destino.toString());
        documento.setRutaPdf(pdf.toString());
        // obtenerTodos orders records by this timestamp.
        documento.setFechaGeneracion(LocalDateTime.now());

        System.out.println("====== [FIN: DocumentoService] ======\n");
        return documento;
    }

    /**
     * Builds one Anexo 5 covering many convenios. It loads the template itself from the classpath
     * under "plantillas/", without a GenerarDocumentoContext and without calling
     * sincronizarCamposPlanosTemplate. TemplateService then adds the table rows for listaConvenios
     * and curso, and the result is written under baseDir.
     */
    public Documento generarDocumentoColectivoAnexo5(List<Convenio> listaConvenios, String plantilla, String curso, Path baseDir) throws IOException {
        System.out.println("====== [INICIO: DocumentoService Colectivo] ======");

        // 1. Cargamos la plantilla base del classpath usando ClassPathResource
        ClassPathResource resource = new ClassPathResource("plantillas/" + plantilla);
        // A template missing from the classpath throws IOException from getInputStream, before any
        // file is written.
        XWPFDocument docProcesado = new XWPFDocument(resource.getInputStream());

        // 2. Llamamos al motor de Apache POI para que clone la fila y cree las N nuevas filas
        System.out.println("-> Iniciando clonación e inyección de filas dinámicas...");
        // The document is changed in place; the same object is written to disk next.
        templateService.procesarTablaAnexo5(docProcesado, listaConvenios, curso);
        System.out.println("-> Inyección dinámica completada con éxito.");

        // 3. Escribimos el documento unificado en el disco duro
        String cursoLimpio = (curso != null) ? curso.replace("/", "-").trim() : "general";
        String nuevoNombreFichero = "ANEXO5_Curso_" + cursoLimpio + "_" + System.currentTimeMillis() + ".docx";
        Path destino = baseDir.resolve(nuevoNombreFichero);
        
        System.out.println("-> Guardando archivo unificado en: " + destino.toAbsolutePath());
        templateService.escribirDocumentoADisco(docProcesado, destino);

        // 4. Convertimos a PDF
        Path pdf = PdfConverter.convertirDocxAPdf(destino);

        // 5. Generamos la entidad Documento
        Documento documento = new Documento();
        documento.setConvenioId("COLECTIVO"); // Identificador especial para esta lista masiva
        documento.setAlumnos(new ArrayList<>()); // Lo dejamos vacío ya que hay alumnos de varios convenios
        // The type is fixed here, whatever the template, unlike the other generators, which take
        // it from ctx.tipoDocumento().
        documento.setTipo("ANEXO_5");
        documento.setNombreFichero(nuevoNombreFichero.replace(".docx", ".pdf"));
        documento.setRuta(destino.toString());
        documento.setRutaPdf(pdf.toString());
        documento.setFechaGeneracion(LocalDateTime.now());

        System.out.println("====== [FIN: DocumentoService Colectivo] ======\n");
        return documento;
    }

    /**
     * Throws NoSuchElementException from orElseThrow for an unknown id. The resource points at the
     * stored .docx path, and this method does not check that the file still exists.
     */
    public Resource descargar(String documentoId) throws Exception {
        Documento documento = documentoRepository.findById(documentoId).orElseThrow();
        return new UrlResource(Paths.get(documento.getRuta()).toUri());
    }

    /**
     * Same lookup as descargar, but it serves rutaPdf, the converted PDF.
     */
    public Resource descargarPdf(String documentoId) throws Exception {
        Documento documento = documentoRepository.findById(documentoId).orElseThrow();
        return new UrlResource(Paths.get(documento.getRutaPdf()).toUri());
    }

    /**
     * The derived query name findByAlumnos_Id matches documents whose alumnos list holds a student
     * with this id.
     */
    public List<Documento> buscarPorAlumno(String alumnoId) {
        return documentoRepository.findByAlumnos_Id(alumnoId);
    }

    /**
     * Collective Anexo 5 records store "COLECTIVO" as convenioId, so they only match that literal
     * value.
     */
    public List<Documento> buscarPorConvenio(String convenioId) {
        return documentoRepository.findByConvenioId(convenioId);
    }

    /**
     * Constructor injection; the three final fields are set once here.
     */
    public DocumentoService(final DocumentoRepository documentoRepository,
            final TemplateService templateService,
            final ConvenioService convenioService) {
        this.documentoRepository = documentoRepository;
        this.templateService = templateService;
        this.convenioService = convenioService;
    }

    /**
     * Genera el Anexo 6 (Plan de Formación) físico en Word y PDF para el alumno del convenio.
     */
    public Documento generarDocumentoAnexo6(GenerarDocumentoContext ctx) throws IOException {
        // Follows the same steps as generarDocumento, with three differences. Templating goes
        // through procesarDocumentoEnMemoriaAnexo6. The name starts with a fixed "ANEXO6_" instead
        // of the template stem. The name ends in a millisecond timestamp, so repeated runs for one
        // convenio write separate files.
        String tipoNormalizado = ctx.tipoDocumento().toUpperCase();
        Convenio dto = ctx.datos();

        if (dto == null) {
            throw new IllegalArgumentException("Los datos del Convenio no pueden ser nulos");
        }

        dto.sincronizarCamposPlanosTemplate();

        System.out.println("\n⚙️ ===== [INICIO: DocumentoService Anexo 6] =====");
        System.out.println("  -> Iniciando orquestación física del Plan de Formación...");
        System.out.println("  -> Nombre de la plantilla base obligatoria: " + ctx.plantilla());

        // Obtenemos al alumno vinculado para mostrar logs informativos de auditoría
        Alumno primerAlumno = (dto.getAlumnos() != null && !dto.getAlumnos().isEmpty()) ? dto.getAlumnos().get(0) : null;
        if (primerAlumno == null) {
            System.out.println("  -> ⚠️ ALERTA: No hay alumnos vinculados en este convenio para el Anexo 6.");
        } else {
            // The resultadosAprendizaje count is only logged; an empty list still goes on to
            // templating.
            if (primerAlumno.getResultadosAprendizaje() != null && !primerAlumno.getResultadosAprendizaje().isEmpty()) {
                System.out.println("  -> 🎯 RAs localizados en el ALUMNO listos para inyectar: " + primerAlumno.getResultadosAprendizaje().size());
            } else {
                System.out.println("  -> ⚠️ ALERTA NO-SQL: El array 'resultadosAprendizaje' del ALUMNO (" + primerAlumno.getNombre() + ") viene VACÍO.");
            }
        }

        System.out.println("  -> Llamando al motor de Apache POI en memoria (procesarDocumentoEnMemoriaAnexo6)...");
        XWPFDocument docProcesado = templateService.procesarDocumentoEnMemoriaAnexo6(ctx);
        System.out.println("  -> Copia modificada en memoria generada con éxito.");

        // Same normalisation as generarDocumento, e.g. "Ana Gil" gives "ana_gil". The fallback
        // applies with no first student or no name.
        String nombreAlumno = "alumno_sin_nombre";
        if (primerAlumno != null && primerAlumno.getNombre() != null) {
            nombreAlumno = primerAlumno.getNombre().toLowerCase().trim().replaceAll("[\\s/\\\\]+", "_");
        }

        // For student "Ana Gil" and convenio id "42", the name is "ANEXO6_ana_gil_42_" followed by
        // the current epoch milliseconds and ".docx". nombreFichero keeps the same stem with
        // ".pdf".
        String nuevoNombreFichero = "ANEXO6_" + nombreAlumno + "_" + dto.getId() + "_" + System.currentTimeMillis() + ".docx";
        Path destino = ctx.baseDir().resolve(nuevoNombreFichero);

        System.out.println("  -> Destino del Word en el disco del servidor: " + destino.toAbsolutePath());

        // 5. Volcado físico en el disco duro
        System.out.println("  -> Escribiendo fichero físico .docx a disco...");
        templateService.escribirDocumentoADisco(docProcesado, destino);

        // 6. Conversión a PDF
        System.out.println("  -> Invoking PdfConverter...");
        Path pdf = PdfConverter.convertirDocxAPdf(destino);
        System.out.println("  -> PDF final consolidado en: " + pdf.toAbsolutePath());

        // 7. Construcción de la entidad Documento
        Documento documento = new Documento();
        documento.setConvenioId(dto.getId());
        // The list is copied as in generarDocumento, with null becoming empty.
        documento.setAlumnos(new ArrayList<>(dto.getAlumnos() != null ? dto.getAlumnos() : List.of()));
        documento.setTipo(tipoNormalizado);
        documento.setNombreFichero(nuevoNombreFichero.replace(".docx", ".pdf"));
        documento.setRuta(destino.toString());
        documento.setRutaPdf(pdf.toString());
        documento.setFechaGeneracion(LocalDateTime.now());

        System.out.println("⚙️ ===== [FIN: DocumentoService Anexo 6] =====\n");
        return documento;
    }

    /**
     * Genera la Ficha de Seguimiento Periódico (Anexo 8) para el alumno del convenio indicado.
     */
    public Documento generarDocumentoAnexo8(GenerarDocumentoContext ctx) throws IOException {
        // Repeats generarDocumentoAnexo6 step for step. Only the template call
        // (procesarDocumentoEnMemoriaAnexo8), the "ANEXO8_" prefix and the log text differ, so a
        // change to naming or to the Documento fields has to be made in each copy.
        String tipoNormalizado = ctx.tipoDocumento().toUpperCase();
        Convenio dto = ctx.datos();

        if (dto == null) {
            throw new IllegalArgumentException("Los datos del Convenio no pueden ser nulos");
        }

        dto.sincronizarCamposPlanosTemplate();

        System.out.println("\n⚙️ ===== [INICIO: DocumentoService Anexo 8] =====");
        System.out.println("  -> Iniciando orquestación de la Ficha de Seguimiento Periódico...");
        System.out.println("  -> Nombre de la plantilla base cargada: " + ctx.plantilla());

        // As in Anexo 6, the first student only drives the log lines and the file name.
        Alumno primerAlumno = (dto.getAlumnos() != null && !dto.getAlumnos().isEmpty()) ? dto.getAlumnos().get(0) : null;
        if (primerAlumno == null) {
            System.out.println("  -> ⚠️ ALERTA: No hay alumnos vinculados en este convenio para el Anexo 8.");
        } else {
            if (primerAlumno.getResultadosAprendizaje() != null && !primerAlumno.getResultadosAprendizaje().isEmpty()) {
                System.out.println("  -> 🎯 RAs localizados en el ALUMNO listos para el seguimiento: " + primerAlumno.getResultadosAprendizaje().size());
            } else {
                System.out.println("  -> ⚠️ ALERTA NO-SQL: El array 'resultadosAprendizaje' viene vacío para el ALUMNO (" + primerAlumno.getNombre() + ") en el Anexo 8.");
            }
        }

        System.out.println("  -> Llamando al motor de Apache POI en memoria (procesarDocumentoEnMemoriaAnexo8)...");
        XWPFDocument docProcesado = templateService.procesarDocumentoEnMemoriaAnexo8(ctx);
        System.out.println("  -> Copia modificada en memoria de la Ficha generada con éxito.");

        String nombreAlumno = "alumno_sin_nombre";
        if (primerAlumno != null && primerAlumno.getNombre() != null) {
            nombreAlumno = primerAlumno.getNombre().toLowerCase().trim().replaceAll("[\\s/\\\\]+", "_");
        }

        // For student "Ana Gil" and id "42", this gives "ANEXO8_ana_gil_42_" plus epoch
        // milliseconds and ".docx".
        String nuevoNombreFichero = "ANEXO8_" + nombreAlumno + "_" + dto.getId() + "_" + System.currentTimeMillis() + ".docx";
        Path destino = ctx.baseDir().resolve(nuevoNombreFichero);

        System.out.println("  -> Destino del Word de Seguimiento en el servidor: " + destino.toAbsolutePath());

        System.out.println("  -> Escribiendo fichero físico .docx a disco...");
        templateService.escribirDocumentoADisco(docProcesado, destino);

        System.out.println("  -> Invocando convertidor de formatos PdfConverter...");
        Path pdf = PdfConverter.convertirDocxAPdf(destino);
        System.out.println("  -> PDF de seguimiento consolidado en: " + pdf.toAbsolutePath());

        Documento documento = new Documento();
        documento.setConvenioId(dto.getId());
        documento.setAlumnos(new ArrayList<>(dto.getAlumnos() != null ? dto.getAlumnos() : List.of()));
        documento.setTipo(tipoNormalizado);
        documento.setNombreFichero(nuevoNombreFichero.replace(".docx", ".pdf"));
        documento.setRuta(destino.toString());
        documento.setRutaPdf(pdf.toString());
        documento.setFechaGeneracion(LocalDateTime.now());

        System.out.println("⚙️ ===== [FIN: DocumentoService Anexo 8] =====\n");
        return documento;
    }

    /**
     * Genera la Ficha de Valoración Final (Anexo 9) para el cierre del período de prácticas.
     */
    public Documento generarDocumentoAnexo9(GenerarDocumentoContext ctx) throws IOException {
        // Same sequence as generarDocumentoAnexo6 and generarDocumentoAnexo8. Only the template
        // call (procesarDocumentoEnMemoriaAnexo9), the "ANEXO9_" prefix and the logs differ.
        String tipoNormalizado = ctx.tipoDocumento().toUpperCase();
        Convenio dto = ctx.datos();

        if (dto == null) {
            throw new IllegalArgumentException("Los datos del Convenio no pueden ser nulos");
        }

        dto.sincronizarCamposPlanosTemplate();

        System.out.println("\n⚙️ ===== [INICIO: DocumentoService Anexo 9] =====");
        System.out.println("  -> Enrutando orquestación de la Ficha de Valoración Final...");
        System.out.println("  -> Nombre de la plantilla base cargada: " + ctx.plantilla());

        Alumno primerAlumno = (dto.getAlumnos() != null && !dto.getAlumnos().isEmpty()) ? dto.getAlumnos().get(0) : null;
        if (primerAlumno == null) {
            System.out.println("  -> ⚠️ ALERTA: No hay alumnos vinculados en este convenio para el Anexo 9.");
        } else {
            if (primerAlumno.getResultadosAprendizaje() != null && !primerAlumno.getResultadosAprendizaje().isEmpty()) {
                System.out.println("  -> 🎯 RAs localizados en el ALUMNO listos para la valoración: " + primerAlumno.getResultadosAprendizaje().size());
            } else {
                System.out.println("  -> ⚠️ ALERTA NO-SQL: El array 'resultadosAprendizaje' viene vacío para el ALUMNO (" + primerAlumno.getNombre() + ") en el Anexo 9.");
            }
        }

        System.out.println("  -> Llamando al motor de Apache POI en memoria (procesarDocumentoEnMemoriaAnexo9)...");
        XWPFDocument docProcesado = templateService.procesarDocumentoEnMemoriaAnexo9(ctx);
        System.out.println("  -> Copia modificada en memoria de la Ficha de Valoración generada con éxito.");

        String nombreAlumno = "alumno_sin_nombre";
        if (primerAlumno != null && primerAlumno.getNombre() != null) {
            nombreAlumno = primerAlumno.getNombre().toLowerCase().trim().replaceAll("[\\s/\\\\]+", "_");
        }

        // The timestamp suffix keeps each valuation run in its own file under ctx.baseDir().
        String nuevoNombreFichero = "ANEXO9_" + nombreAlumno + "_" + dto.getId() + "_" + System.currentTimeMillis() + ".docx";
        Path destino = ctx.baseDir().resolve(nuevoNombreFichero);

        System.out.println("  -> Destino del Word de Valoración en el servidor: " + destino.toAbsolutePath());

        System.out.println("  -> Escribiendo fichero físico .docx a disco...");
        templateService.escribirDocumentoADisco(docProcesado, destino);

        System.out.println("  -> Invocando convertidor de formatos PdfConverter...");
        Path pdf = PdfConverter.convertirDocxAPdf(destino);
        System.out.println("  -> PDF de valoración consolidado en: " + pdf.toAbsolutePath());

        Documento documento = new Documento();
        documento.setConvenioId(dto.getId());
        documento.setAlumnos(new ArrayList<>(dto.getAlumnos() != null ? dto.getAlumnos() : List.of()));
        documento.setTipo(tipoNormalizado);
        documento.setNombreFichero(nuevoNombreFichero.replace(".docx", ".pdf"));
        documento.setRuta(destino.toString());
        documento.setRutaPdf(pdf.toString());
        documento.setFechaGeneracion(LocalDateTime.now());

        System.out.println("⚙️ ===== [FIN: DocumentoService Anexo 9] =====\n");
        return documento;
    }
}
