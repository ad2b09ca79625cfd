/*
 * Fills Word (.docx) templates from the classpath folder "plantillas/" with data from a Convenio
 * and returns the Apache POI XWPFDocument held in memory. Each public entry point follows the same
 * steps: load the template, build a map from tag name to value, then replace the "{{key}}" tags in
 * paragraphs and table cells through replaceInParagraph. Some annex variants also find a model row
 * in a table and repeat it once per student or per learning outcome, copying the row and cell
 * properties onto each copy. The generic path chooses an AnexoProcessor by its document type and
 * lets it add entries to the map before substitution. The caller owns the returned document, and
 * escribirDocumentoADisco writes it out and then closes it.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.service.processor.Anexo6Processor;
import com.lanromex.fctmongo.service.processor.Anexo8Processor;
import com.lanromex.fctmongo.service.processor.Anexo9Processor;
import com.lanromex.fctmongo.service.processor.AnexoProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean. No method assigns any field after injection, so each call keeps its own
 * state in its own document and map.
 */
@Service
public class TemplateService {

    /**
     * Shared pattern for every date written by this class: day and month padded to two digits,
     * then the four-digit year. Day 5 of month 3 therefore starts "05/03/".
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Spring fills this map with every AnexoProcessor bean, keyed by bean name. Only the values
     * are used, and lookup goes by getTipoDocumento, not by key. Field injection runs after the
     * constructor, so the map is still null inside it.
     */
    @Autowired
    private Map<String, AnexoProcessor> processors;

    /**
     * Set through the constructor. The annex 6, 8 and 9 methods call these processors directly
     * instead of searching the map, and still null-check them before use.
     */
    private final Anexo6Processor anexo6Processor;
    private final Anexo8Processor anexo8Processor;
    private final Anexo9Processor anexo9Processor;

    /**
     * Generic path: base keys from the agreement, then the processor whose type matches
     * ctx.tipoDocumento() adds its own keys, then tags are replaced in body paragraphs and root
     * table cells. ctx.tipoDocumento() must not be null, because it is upper-cased without a
     * check. A template that cannot be read throws IOException.
     */
    public XWPFDocument procesarDocumentoEnMemoria(GenerarDocumentoContext ctx) throws IOException {
        System.out.println("\n  --- [INICIO: TemplateService en Memoria] ---");
        ClassPathResource resource = new ClassPathResource("plantillas/" + ctx.plantilla());
        // The whole template is parsed into memory, and every later step edits this one document
        // object.
        XWPFDocument document = new XWPFDocument(resource.getInputStream());

        Convenio dto = ctx.datos();

        // The entity is synchronised before any of its getters are read below.
        if (dto != null) {
            dto.sincronizarCamposPlanosTemplate();
        }

        // Llenamos con los datos primitivos básicos del convenio unificado
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("DOCUMENT_RAW_POI", document); // Documento disponible para los procesadores específicos

        if (dto != null) {
            // A null becomes "", so the matching tag is blanked in the output instead of being
            // left as literal "{{numeroAcuerdo}}".
            data.put("numeroAcuerdo", dto.getNumeroAcuerdo() != null ? dto.getNumeroAcuerdo() : "");
            data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
            data.put("fechaFirma", dto.getFechaFirma() != null ? dto.getFechaFirma().format(FORMATTER) : "");
        }
        // Added even when the agreement is null, so the date tag is filled on every call.
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));

        // Normalizamos el tipo para compararlo sin espacios ni diferencias de mayúsculas
        String tipo = ctx.tipoDocumento().toUpperCase().trim();
        AnexoProcessor processor = null;

        // The first processor whose trimmed, upper-cased type equals the request wins. If two
        // processors report the same type, the one the map yields first is used. A null type is
        // skipped, not compared.
        for (AnexoProcessor p : processors.values()) {
            if (p.getTipoDocumento() != null && p.getTipoDocumento().toUpperCase().trim().equals(tipo)) {
                processor = p;
                break;
            }
        }

        // With no matching processor only the base keys exist, so any processor-specific tags stay
        // in the output as literal "{{...}}" text.
        if (processor != null) {
            System.out.println("  [POI] Ejecutando procesador específico: " + tipo);
            processor.procesarDatosEspecificos(ctx, data);
        } else {
            System.out.println("  [POI] ⚠️ ATENCIÓN: No hay procesador específico registrado para: " + tipo);
        }

        // Must run before replaceText and the log loop. Otherwise the document's toString would be
        // printed, and "{{DOCUMENT_RAW_POI}}" would count as a substitutable key.
        data.remove("DOCUMENT_RAW_POI");

        System.out.println("  [POI] Mapa 'data' final que se intentará escribir en las etiquetas:");
        data.forEach((k, v) -> System.out.println("    └─ {{ " + k + " }} => " + v));

        System.out.println("  [POI] Iniciando reemplazo sobre el esqueleto del Word...");
        // Sustituye las etiquetas en todo el documento
        replaceText(document, data);

        System.out.println("  --- [FIN: TemplateService en Memoria] ---\n");
        // Returned open. The caller must close it, as escribirDocumentoADisco does.
        return document;
    }

    /**
     * Builds the annex 4 map by hand, without any processor. It reads only the first professor,
     * the first company tutor and the first student of the agreement. Schedule fields fall back to
     * fixed defaults when the student lacks them. If the agreement is null, only "fechaHoy" is
     * filled.
     */
    public XWPFDocument procesarDocumentoEnMemoriaAnexo4(GenerarDocumentoContext ctx) throws IOException {
        System.out.println("\n========================================================================");
        System.out.println("🚨 [PROCESAMIENTO AISLADO: ANEXO 4] - EXTRACCIÓN DIRECTA MONGODB");
        System.out.println("========================================================================");

        ClassPathResource resource = new ClassPathResource("plantillas/" + ctx.plantilla());
        XWPFDocument document = new XWPFDocument(resource.getInputStream());

        Convenio dto = ctx.datos();

        Map<String, Object> data = new java.util.HashMap<>();
        // Put first and never overwritten, so the date tag is always today even when the agreement
        // is null.
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));

        if (dto != null) {
            // Sincronizamos los campos planos superiores del convenio
            dto.sincronizarCamposPlanosTemplate();

            data.put("numeroAcuerdo", dto.getNumeroAcuerdo() != null ? dto.getNumeroAcuerdo() : "");
            data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
            data.put("direccion", dto.getEmpresaDireccion() != null ? dto.getEmpresaDireccion() : "");
            data.put("familiaProfesional", dto.getFamiliaProfesionalNombreStr() != null ? dto.getFamiliaProfesionalNombreStr() : "");
            // Unlike the other fields, a missing cycle is written as "-" instead of an empty
            // string.
            data.put("cicloFormativo", dto.getAlumnoCiclo() != null ? dto.getAlumnoCiclo() : "-");
            data.put("fechaFirma", dto.getFechaFirma() != null ? dto.getFechaFirma().format(FORMATTER) : "");

            // -----------------------------------------------------------------------
            // 1. RECOLECCIÓN DEL PROFESOR (Mapeo Directo desde el Array Unificado)
            // -----------------------------------------------------------------------
            if (dto.getProfesores() != null && !dto.getProfesores().isEmpty()) {
                // Only index 0 is read. Any other professors in the list do not appear in this
                // document.
                com.lanromex.fctmongo.entity.Profesor prof = dto.getProfesores().get(0);
                if (prof != null) {
                    System.out.println("  -> 👨‍🏫 Profesor Extraído: " + prof.getNombre() + " " + prof.getApellidos());
                    // Values are trimmed, so leading or trailing spaces stored in the entity do
                    // not reach the document.
                    data.put("nombreProfesor", prof.getNombre() != null ? prof.getNombre().trim() : "");
                    data.put("apellidosProfesor", prof.getApellidos() != null ? prof.getApellidos().trim() : "");
                    data.put("dniProfesor", prof.getDni() != null ? prof.getDni().trim() : "");
                    data.put("emailProfesor", prof.getEmail() != null ? prof.getEmail().trim() : "");
                }
            }

            // -----------------------------------------------------------------------
            // 2. RECOLECCIÓN DEL TUTOR EMPRESA (Mapeo Directo desde el Array Unificado)
            // -----------------------------------------------------------------------
            if (dto.getTutoresEmpresa() != null && !dto.getTutoresEmpresa().isEmpty()) {
                // Same first-element rule as for the professor. The surname key is
                // "apellidoTutorEmpresa", in the singular, and the template tag must match it
                // exactly.
                com.lanromex.fctmongo.entity.TutorEmpresa tutor = dto.getTutoresEmpresa().get(0);
                if (tutor != null) {
                    System.out.println("  -> 👔 Tutor Extraído: " + tutor.getNombre() + " " + tutor.getApellidos());
                    data.put("nombreTutorEmpresa", tutor.getNombre() != null ? tutor.getNombre().trim() : "");
                    // Key spelling differs from "apellidosProfesor" and "apellidosAlumno".
                    // Replacement is a literal string match, so the template must use this exact
                    // form.
                    data.put("apellidoTutorEmpresa", tutor.getApellidos() != null ? tutor.getApellidos().trim() : "");
                    data.put("dniTutorEmpresa", tutor.getDni() != null ? tutor.getDni().trim() : "");
                    data.put("emailTutorEmpresa", tutor.getEmail() != null ? tutor.getEmail().trim() : "");
                }
            }

            // -----------------------------------------------------------------------
            // 3. RECOLECCIÓN DEL ALUMNO (Mapeo Directo desde el Array Unificado)
            // -----------------------------------------------------------------------
            if (dto.getAlumnos() != null && !dto.getAlumnos().isEmpty()) {
                // First student only. The null check on the element covers lists that hold null
                // entries.
                com.lanromex.fctmongo.entity.Alumno alu = dto.getAlumnos().get(0);
                if (alu != null) {
                    System.out.println("  -> 👥 Alumno Extraído: " + alu.getNombre() + " " + alu.getApellidos());
                    data.put("nombreAlumno", alu.getNombre() != null ? alu.getNombre().trim() : "");
                    data.put("apellidosAlumno", alu.getApellidos() != null ? alu.getApellidos().trim() : "");

                    // La fecha de nacimiento se guarda bajo dos claves (la segunda con la grafía "echaNacimientoAlumo")
                    data.put("dniAlumno", alu.getDni() != null ? alu.getDni().trim() : "");
                    // Both keys get the same trimmed value, so a template using either spelling is
                    // filled.
                    data.put("fechaNacimientoAlumno", alu.getFechaNacimiento() != null ? alu.getFechaNacimiento().trim() : "");
                    data.put("echaNacimientoAlumo", alu.getFechaNacimiento() != null ? alu.getFechaNacimiento().trim() : "");

                    data.put("codigoCurso", alu.getCodigoCurso() != null ? alu.getCodigoCurso().trim() : "");
                    // Null dates become "". Present dates use FORMATTER, like every other date in
                    // this class.
                    data.put("fechaInicioAlumno", alu.getFechaInicio() != null ? alu.getFechaInicio().format(FORMATTER) : "");
                    data.put("fechaFinAlumno", alu.getFechaFin() != null ? alu.getFechaFin().format(FORMATTER) : "");

                    // Datos de horario variables
                    data.put("diasSemanaAlumno", alu.getDiasSemana() != null ? alu.getDiasSemana().trim() : "Lunes a Viernes");
                    // Defaults apply only when the value is null. A stored blank string is kept
                    // and trimmed to "", so the cell comes out empty instead of showing the
                    // default.
                    data.put("horaInicioAlumno", alu.getHoraInicio() != null ? alu.getHoraInicio().trim() : "08:00");
                    data.put("horaFinAlumno", alu.getHoraFin() != null ? alu.getHoraFin().trim() : "14:00");
                    // Numeric values are turned into text with String.valueOf. A null gives "30"
                    // for weekly hours and "400" for total hours.
                    data.put("horasSemanaAlumno", alu.getHorasSemanales() != null ? String.valueOf(alu.getHorasSemanales()) : "30");
                    data.put("totalHorasAlumno", alu.getTotalHorasFormacion() != null ? String.valueOf(alu.getTotalHorasFormacion()) : "400");
                }
            }
        }

        // Keys the template uses but this method never fills stay in the output as literal tags.
        System.out.println("  [POI] Mapa 'data' definitivo inyectado de forma aislada para el Anexo 4:");
        data.forEach((k, v) -> System.out.println("    └─ {{ " + k + " }} => " + v));

        System.out.println("  [POI] Ejecutando motor de sustitución seguro...");
        // Covers body paragraphs and root table cells only. Tags inside nested tables, headers or
        // footers are not visited on this path.
        replaceText(document, data);

        System.out.println("========================================================================\n");
        return document;
    }

    /**
     * Writes the document to destino and always closes it. destino must have a parent directory
     * component, because getParent() feeds createDirectories. Any missing directories are created
     * first.
     */
    public void escribirDocumentoADisco(XWPFDocument document, Path destino) throws IOException {
        Files.createDirectories(destino.getParent());
        // Overwrites an existing file at destino.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(destino.toFile())) {
            document.write(fos);
        } finally {
            // Runs even when write fails, so the document cannot be reused after this call,
            // whether it succeeded or not.
            document.close(); // IMPORTANTE: liberamos memoria
        }
    }

    /**
     * Builds the annex 5 list: one table row per student across all agreements, numbered 01, 02
     * and so on. Example: a 5-row table (headers 0–1, model 2, blanks 3–4) loses rows 4 and 3.
     * Students A and B of one agreement and C of another go into rows 3, 4 and 5. Removing model
     * row 2 then leaves headers followed by rows numbered 01, 02 and 03.
     */
    public void procesarTablaAnexo5(XWPFDocument doc, List<Convenio> convenios, String curso) {
        // Global tags are replaced only in body paragraphs, before the table is touched. Table
        // cells are filled further down.
        reemplazarEtiquetasGlobales(doc, curso);

        org.apache.poi.xwpf.usermodel.XWPFTable tablaAnexo = null;

        // The first table with at least three rows whose first-row text contains any of the four
        // keywords is used.
        for (org.apache.poi.xwpf.usermodel.XWPFTable table : doc.getTables()) {
            // Tables with fewer than three rows cannot hold the two header rows and the model row,
            // so they are never chosen.
            if (table.getRows().size() < 3) continue;
            org.apache.poi.xwpf.usermodel.XWPFTableRow primeraFila = table.getRow(0);
            StringBuilder textoCabecera = new StringBuilder();
            for (org.apache.poi.xwpf.usermodel.XWPFTableCell celda : primeraFila.getTableCells()) {
                // Builds text such as "[Nº] [ACUERDO] " from each cell, then upper-cases it, so
                // the keyword check ignores case.
                textoCabecera.append("[").append(celda.getText().trim()).append("] ");
            }

            String cabeceraStr = textoCabecera.toString().toUpperCase();
            if (cabeceraStr.contains("ACUERDO") || cabeceraStr.contains("EMPRESA") ||
                    cabeceraStr.contains("ALUMNO") || cabeceraStr.contains("CALENDARIO")) {
                tablaAnexo = table;
                break;
            }
        }

        // With no matching table the method ends quietly, and only the global tags have been
        // replaced.
        if (tablaAnexo == null) return;

        // Row 2 is the model row. Its cell count, cell properties, first-run typography and tag
        // text drive every row written below.
        org.apache.poi.xwpf.usermodel.XWPFTableRow filaEstiloModelo = tablaAnexo.getRow(2);
        int totalColumnasModelo = filaEstiloModelo.getTableCells().size();

        int totalFilasOriginales = tablaAnexo.getRows().size();
        // Deletes from the bottom up, so each index still points at the intended row. Afterwards
        // only headers 0–1 and model row 2 remain.
        for (int i = totalFilasOriginales - 1; i >= 3; i--) {
            tablaAnexo.removeRow(i);
        }
        System.out.println("-> 🧼 Tabla purgada. Eliminadas todas las filas en blanco residuales de la plantilla.");

        // New rows go in at index 3 onward, below the model, which stays at index 2 until the
        // final removal.
        int filaDestinoActual = 3;
        // Counts only rows actually written, so skipped agreements leave no gaps in the numbering.
        int numeroCorrelativo = 1;

        System.out.println("\n🔥 ===== [INSPECCIÓN QUIRÚRGICA DE ESCRITURA DINÁMICA] =====");

        for (Convenio conv : convenios) {
            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = conv.getAlumnos();
            // Agreements with a null or empty student list add no rows.
            if (listaAlumnos == null || listaAlumnos.isEmpty()) continue;

            for (com.lanromex.fctmongo.entity.Alumno alumno : listaAlumnos) {
                // Inserts an empty row at this position. Rows are appended in student order
                // because the index grows by one per student.
                org.apache.poi.xwpf.usermodel.XWPFTableRow filaTrabajo = tablaAnexo.insertNewTableRow(filaDestinoActual);

                if (filaTrabajo.getCtRow() != null && filaEstiloModelo.getCtRow() != null) {
                    // Gives the new row the row-level properties of the model row.
                    filaTrabajo.getCtRow().setTrPr(filaEstiloModelo.getCtRow().getTrPr());
                }

                // Creates as many cells as the model has columns, so filaTrabajo.getCell(i) below
                // never runs past the end.
                for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                    filaTrabajo.createCell();
                }

                System.out.println("  🎬 -> Escribiendo Alumno en Fila [" + filaDestinoActual + "]: " + alumno.getNombre());

                for (int i = 0; i < totalColumnasModelo; i++) {
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaModelo = filaEstiloModelo.getCell(i);
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.getCell(i);

                    if (celdaModelo.getCTTc() != null && celdaNueva.getCTTc() != null &&
                            celdaModelo.getCTTc().getTcPr() != null) {
                        // copy() gives the new cell its own copy of the model cell's properties,
                        // so borders, width and shading match the model.
                        celdaNueva.getCTTc().setTcPr((org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr) celdaModelo.getCTTc().getTcPr().copy());
                    }

                    // The model's text is the tag that picks the value. A contains check is used,
                    // so text around a tag does not stop the match.
                    String textoOriginalEtiqueta = celdaModelo.getText().trim();
                    // Tipografía por defecto si la celda molde no tiene runs
                    String fuente = "Arial";
                    // Used only when the model cell has no run to copy. getFontSize returning -1
                    // means no explicit size, and the default is kept.
                    int tamano = 11;
                    String color = null;
                    boolean esNegrita = false;
                    boolean esCursiva = false;

                    // Typography comes from the first run of the first paragraph only. Later runs
                    // with different formatting are ignored.
                    if (!celdaModelo.getParagraphs().isEmpty() && !celdaModelo.getParagraphs().get(0).getRuns().isEmpty()) {
                        org.apache.poi.xwpf.usermodel.XWPFRun runModelo = celdaModelo.getParagraphs().get(0).getRuns().get(0);
                        if (runModelo.getFontFamily() != null) fuente = runModelo.getFontFamily();
                        if (runModelo.getFontSize() != -1) tamano = runModelo.getFontSize();
                        if (runModelo.getColor() != null) color = runModelo.getColor();
                        esNegrita = runModelo.isBold();
                        esCursiva = runModelo.isItalic();
                    }

                    String valorCrudoMongo = null;

                    // Column 0 always receives the sequence number, whatever its tag says. "%02d"
                    // turns 1 into "01", 12 into "12" and 100 into "100".
                    if (i == 0) {
                        valorCrudoMongo = String.format("%02d", numeroCorrelativo);
                    } else if (textoOriginalEtiqueta.contains("{{apellidos}}")) {
                        valorCrudoMongo = alumno.getApellidos();
                    } else if (textoOriginalEtiqueta.contains("{{nombre}}")) {
                        valorCrudoMongo = alumno.getNombre();
                    } else if (textoOriginalEtiqueta.contains("{{fechaNacimiento}}")) {
                        valorCrudoMongo = alumno.getFechaNacimiento();
                    } else if (textoOriginalEtiqueta.contains("{{curso}}")) {
                        valorCrudoMongo = alumno.getCurso();
                    } else if (textoOriginalEtiqueta.contains("{{codigoCurso}}")) {
                        valorCrudoMongo = alumno.getCodigoCurso();
                    } else if (textoOriginalEtiqueta.contains("{{numeroAcuerdo}}")) {
                        valorCrudoMongo = conv.getNumeroAcuerdo();
                    } else if (textoOriginalEtiqueta.contains("{{empresaNombre}}")) {
                        valorCrudoMongo = conv.getEmpresaNombre();
                    } else if (textoOriginalEtiqueta.contains("{{municipio}}")) {
                        valorCrudoMongo = conv.getMunicipio();
                    } else if (textoOriginalEtiqueta.contains("{{fechaInicio}}")) {
                        // Dates are formatted here. A null date gives null, which then triggers
                        // the tag fallback below.
                        valorCrudoMongo = (alumno.getFechaInicio() != null) ? alumno.getFechaInicio().format(FORMATTER) : null;
                    } else if (textoOriginalEtiqueta.contains("{{fechaFin}}")) {
                        valorCrudoMongo = (alumno.getFechaFin() != null) ? alumno.getFechaFin().format(FORMATTER) : null;
                    } else if (textoOriginalEtiqueta.contains("{{totalHoras}}")) {
                        valorCrudoMongo = (alumno.getTotalHorasFormacion() != null) ? String.valueOf(alumno.getTotalHorasFormacion()) : null;
                    } else if (textoOriginalEtiqueta.contains("{{nombreProfesor}}") || textoOriginalEtiqueta.contains("{{apellidosProfesor}}")) {
                        // Professor name and surnames are joined with a space and trimmed. Given
                        // "X" and "", the result is "X".
                        valorCrudoMongo = (conv.getNombreProfesor() + " " + conv.getApellidosProfesor()).trim();
                    }

                    // Column 0 always takes the number. Any other column whose value is null or
                    // blank keeps the model's tag text, so an agreement without a municipality
                    // still shows "{{municipio}}".
                    String textoFinalAInyectar = (i == 0 || (valorCrudoMongo != null && !valorCrudoMongo.isBlank()))
                            ? valorCrudoMongo
                            : textoOriginalEtiqueta;

                    // Leaves the new cell with exactly one empty paragraph, which the next line
                    // relies on.
                    limpiarContenidoCelda(celdaNueva);

                    // Alignment is copied from the model's first paragraph so the new text lines
                    // up the same way.
                    org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                    if (!celdaModelo.getParagraphs().isEmpty()) {
                        parrafo.setAlignment(celdaModelo.getParagraphs().get(0).getAlignment());
                    }

                    // Guarantees the paragraph has no runs before the single new run is created.
                    while (parrafo.getRuns().size() > 0) {
                        parrafo.removeRun(0);
                    }

                    org.apache.poi.xwpf.usermodel.XWPFRun nuevoRun = parrafo.createRun();
                    // Column 0 is never null. Other null values were already replaced by the tag
                    // text, so this "" guard only covers a null tag value.
                    nuevoRun.setText(textoFinalAInyectar != null ? textoFinalAInyectar : "");

                    // Aplicamos la tipografía tomada de la celda molde
                    nuevoRun.setFontFamily(fuente);
                    if (tamano != -1) nuevoRun.setFontSize(tamano);
                    if (color != null) nuevoRun.setColor(color);
                    nuevoRun.setBold(esNegrita);
                    nuevoRun.setItalic(esCursiva);
                }

                filaDestinoActual++;
                numeroCorrelativo++;
            }
        }

        // Removes the model row once all data rows are written. With no students, only the two
        // header rows remain.
        if (tablaAnexo.getRows().size() > 2) {
            tablaAnexo.removeRow(2);
        }
    }

    /**
     * Runs replaceInParagraph over every body paragraph and then over every paragraph in the cells
     * of every root table. Tables nested inside cells, headers and footers are not reached. The
     * counters feed only the log.
     */
    private void replaceText(XWPFDocument doc, Map<String, Object> data) {
        System.out.println("\n🔥 ====== [INICIO DE ESCANEADO Y REEMPLAZO POI] ======");

        // 1. Procesar párrafos sueltos normales fuera de tablas
        int parrafosProcesados = 0;
        for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : doc.getParagraphs()) {
            replaceInParagraph(paragraph, data);
            parrafosProcesados++;
        }
        System.out.println("  [POI Debug] Párrafos sueltos analizados fuera de tablas: " + parrafosProcesados);

        // 2. Recorrido de los párrafos de las celdas de las tablas raíz
        int celdasProcesadas = 0;
        for (org.apache.poi.xwpf.usermodel.XWPFTable table : doc.getTables()) {
            for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : table.getRows()) {
                for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {
                    for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : cell.getParagraphs()) {
                        replaceInParagraph(paragraph, data);
                        celdasProcesadas++;
                    }
                }
            }
        }
        System.out.println("  [POI Debug] Párrafos analizados dentro de celdas de tablas: " + celdasProcesadas);
        System.out.println("🔥 ====== [FIN DE ESCANEADO Y REEMPLAZO POI] ======\n");
    }

    /**
     * Works on the paragraph's joined run text, so a tag split across several runs by Word is
     * still found. All known keys are replaced, and the whole result goes into the first run.
     * Later runs are deleted, so any mixed formatting inside the paragraph collapses to the first
     * run's style. Unknown tags stay as written.
     */
    private void replaceInParagraph(org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph, Map<String, Object> data) {
        String paragraphText = paragraph.getParagraphText();

        // Si el párrafo no tiene etiquetas mustache, ignorarlo silenciosamente
        if (paragraphText == null || !paragraphText.contains("{{")) {
            return;
        }

        System.out.println("    🔎 [PÁRRAFO LEÍDO] Texto original en plantilla: \"" + paragraphText.trim() + "\"");

        boolean cambiado = false;

        // Sustituimos cada etiqueta del mapa presente en el texto del párrafo
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Replacement follows the map's iteration order. If a value itself contains "{{x}}"
            // and x is also a key, whether it gets replaced again depends on that order.
            String key = "{{" + entry.getKey() + "}}";

            if (paragraphText.contains(key)) {
                // Obtenemos el valor seguro (evitando NPE de valores nulos)
                String val = (entry.getValue() == null) ? "" : entry.getValue().toString();

                System.out.println("      🎯 ¡COINCIDENCIA! Reemplazando " + key + " por '" + val + "'");

                // String.replace replaces every occurrence, so a tag repeated in one paragraph is
                // filled each time.
                paragraphText = paragraphText.replace(key, val);
                cambiado = true;
            }
        }

        // Si se encontró al menos una etiqueta en este párrafo:
        if (cambiado) {
            System.out.println("      ✍️ [XML] Escribiendo texto unificado en el Word: \"" + paragraphText.trim() + "\"");

            List<org.apache.poi.xwpf.usermodel.XWPFRun> runs = paragraph.getRuns();

            // Recuperamos la tipografía del primer run del párrafo
            if (runs != null && !runs.isEmpty()) {
                org.apache.poi.xwpf.usermodel.XWPFRun runModelo = runs.get(0);

                // Copiamos los colores, tipografía y estilos del primer run
                String fuente = runModelo.getFontFamily();
                int tamano = runModelo.getFontSize();
                String color = runModelo.getColor();
                boolean esNegrita = runModelo.isBold();
                boolean esCursiva = runModelo.isItalic();
                // Any underline pattern other than NONE counts as underlined, and it is restored
                // as SINGLE.
                boolean esSubrayado = runModelo.getUnderline() != org.apache.poi.xwpf.usermodel.UnderlinePatterns.NONE;

                // Volcamos el texto con las etiquetas ya sustituidas en el primer run
                runModelo.setText(paragraphText, 0);

                // Restauramos los atributos tipográficos originales
                if (fuente != null) runModelo.setFontFamily(fuente);
                // The attributes are set again after setText so the rewritten run keeps the first
                // run's look.
                if (tamano != -1) runModelo.setFontSize(tamano);
                if (color != null) runModelo.setColor(color);
                runModelo.setBold(esNegrita);
                runModelo.setItalic(esCursiva);
                if (esSubrayado) runModelo.setUnderline(org.apache.poi.xwpf.usermodel.UnderlinePatterns.SINGLE);

                // Borramos los runs restantes, ya que el texto completo está en el primero
                for (int i = runs.size() - 1; i > 0; i--) {
                    // Removes from the last run down to index 1. Deleting from the end keeps each
                    // lower index valid, and the first run, now holding all the text, survives.
                    paragraph.removeRun(i);
                }
            } else {
                // Párrafo sin runs: creamos uno nuevo con tipografía por defecto
                org.apache.poi.xwpf.usermodel.XWPFRun nuevoRun = paragraph.createRun();
                // Covers a paragraph whose text shows a tag but has no runs to reuse. The new run
                // gets a fixed Arial 10 style.
                nuevoRun.setText(paragraphText);
                nuevoRun.setFontFamily("Arial");
                nuevoRun.setFontSize(10);
            }
        }
    }

    /**
     * Calls each named public no-argument method on source by reflection and returns the toString
     * of the first non-null result. A missing method, or one that throws, is skipped. Null or
     * blank names are skipped too. Example: getters ("getA", "getB"), where getA returns null and
     * getB returns 5, give "5". If nothing yields a value, the result is "".
     */
    private String tryExtractString(Object source, String... getters) {
        if (source == null || getters == null) return "";
        for (String getter : getters) {
            if (getter == null || getter.isBlank()) continue;
            try {
                // getMethod finds public methods only, including inherited ones. A non-public
                // getter throws and is skipped.
                java.lang.reflect.Method method = source.getClass().getMethod(getter);
                Object value = method.invoke(source);
                if (value != null) return value.toString();
            } catch (Exception e) {
                // Try next field
            }
        }
        return "";
    }

    /**
     * Returns the learning outcomes of the agreement's first student. A null agreement, no
     * students, a null first student or a null list all give an immutable empty list.
     */
    private List<com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno> extractResultadosAprendizaje(Convenio dto) {
        if (dto == null || dto.getAlumnos() == null || dto.getAlumnos().isEmpty()) {
            return java.util.Collections.emptyList();
        }

        com.lanromex.fctmongo.entity.Alumno primerAlumno = dto.getAlumnos().get(0);

        if (primerAlumno != null && primerAlumno.getResultadosAprendizaje() != null) {
            return primerAlumno.getResultadosAprendizaje();
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Reemplaza etiquetas globales (ej: {{cursoAcademico}}, {{fechaHoy}}) en todos los párrafos
     */
    private void reemplazarEtiquetasGlobales(XWPFDocument doc, String curso) {
        // A null or blank course turns into null, which leaves "{{cursoAcademico}}" untouched in
        // the document.
        final String cursoAcademico = (curso != null && !curso.isBlank()) ? curso : null;
        // Computed once, so every paragraph gets the same date.
        final String fechaHoyFormateada = LocalDate.now().format(FORMATTER);

        // 1. Escaneamos todos los párrafos de la hoja raíz
        for (final org.apache.poi.xwpf.usermodel.XWPFParagraph p : doc.getParagraphs()) {
            // Body paragraphs only. Tags inside tables are not handled by this method.
            String text = p.getParagraphText();
            if (text == null) continue;
            boolean cambiado = false;

            // Sustitución guiada por los parámetros globales entrantes
            if (cursoAcademico != null && text.contains("{{cursoAcademico}}")) {
                text = text.replace("{{cursoAcademico}}", cursoAcademico);
                cambiado = true;
            }
            if (fechaHoyFormateada != null && text.contains("{{fechaHoy}}")) {
                text = text.replace("{{fechaHoy}}", fechaHoyFormateada);
                cambiado = true;
            }

            if (cambiado) {
                // Limpiamos la compleja estructura de fragmentos interna de Word
                for (int i = p.getRuns().size() - 1; i >= 0; i--) {
                    p.removeRun(i);
                }
                org.apache.poi.xwpf.usermodel.XWPFRun newRun = p.createRun();
                newRun.setText(text);
            }
        }
    }

    /**
     * Limpia de forma segura el contenido de una celda POI evitando punteros nulos
     */
    private void limpiarContenidoCelda(org.apache.poi.xwpf.usermodel.XWPFTableCell celda) {
        // Leaves the cell with one paragraph and no runs. The cell must already contain at least
        // one paragraph, because get(0) is read without a check.
        if (celda == null) return;

        // Vaciamos los sobrantes lógicos de párrafos para dejar solo uno base
        while (celda.getParagraphs().size() > 1) {
            // Always removes index 1 until only the first paragraph is left, since the list shifts
            // after each removal.
            celda.removeParagraph(1);
        }

        org.apache.poi.xwpf.usermodel.XWPFParagraph parrafoBase = celda.getParagraphs().get(0);
        if (parrafoBase != null) {
            // Vaciamos posibles textos con seguridad
            for (int i = parrafoBase.getRuns().size() - 1; i >= 0; i--) {
                parrafoBase.removeRun(i);
            }
            // Purga a bajo nivel para que POI reconstruya el estado interno limpio
            if (parrafoBase.getCTP() != null) {
                // Also deletes any run elements still present in the paragraph's XML after the
                // removeRun pass, so the paragraph is truly empty at the XML level.
                while (parrafoBase.getCTP().sizeOfRArray() > 0) {
                    parrafoBase.getCTP().removeR(0);
                }
            }
        }
    }

    /**
     * Uses only the first table. Row 2 serves purely as a column-count model. One row per learning
     * outcome of the first student is inserted from index 2 onward, pushing the model down.
     * Example: a 4-row table and 3 outcomes give rows at 2, 3 and 4, the model moves to 5 and is
     * then removed. Columns 0–2 get module, short code and description, and any further column
     * gets an empty Arial 10 run.
     */
    public void procesarTablaAnexo6(XWPFDocument doc, Convenio dto) {
        if (doc == null || doc.getTables().isEmpty()) return;

        org.apache.poi.xwpf.usermodel.XWPFTable tablaPlan = doc.getTables().get(0);
        // Tables with fewer than three rows have no model row, so nothing is written.
        if (tablaPlan.getRows().size() < 3) return;

        org.apache.poi.xwpf.usermodel.XWPFTableRow filaModelo = tablaPlan.getRow(2);

        // Primer alumno del convenio
        List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos =
                (dto != null) ? dto.getAlumnos() : null;
        com.lanromex.fctmongo.entity.Alumno primerAlumno =
                (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;

        List<com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno> listaRAs =
                (primerAlumno != null) ? primerAlumno.getResultadosAprendizaje() : null;

        // No outcomes means no rows are inserted, and the model row stays in place with its
        // original content.
        if (listaRAs == null || listaRAs.isEmpty()) {
            System.out.println("⚠️ [POI] Anexo 6 cancelado: El alumno del convenio no contiene Resultados de Aprendizaje.");
            return;
        }

        int indexFila = 2;
        for (com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno ra : listaRAs) {
            // A null outcome is skipped without inserting a row, so the index does not advance.
            if (ra == null) continue;

            org.apache.poi.xwpf.usermodel.XWPFTableRow nuevaFila = tablaPlan.insertNewTableRow(indexFila);
            // The model cell count sets the new row's width. The model's cell properties and text
            // are not copied on this path.
            int totalCeldasModelo = filaModelo.getTableCells().size();

            for (int i = 0; i < totalCeldasModelo; i++) {
                org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = nuevaFila.createCell();
                limpiarContenidoCelda(celdaNueva);

                org.apache.poi.xwpf.usermodel.XWPFRun run =
                        celdaNueva.getParagraphs().get(0).createRun();

                // Tipografía fija para las celdas nuevas
                run.setFontFamily("Arial");
                run.setFontSize(10);

                // Null outcome fields leave the run empty instead of writing text.
                switch (i) {
                    case 0: if (ra.getModulo() != null) {
                        run.setText(ra.getModulo());
                    }
                        break;
                    case 1: if (ra.getReducido() != null) {
                        run.setText(ra.getReducido());
                    }
                        break;
                    case 2: if (ra.getNombreDescripcion() != null) {
                        run.setText(ra.getNombreDescripcion());
                    }
                        break;
                }
            }
            indexFila++;
        }

        // After the inserts the model sits at indexFila, so this removes the model and not a data
        // row.
        if (tablaPlan.getRows().size() > indexFila) {
            tablaPlan.removeRow(indexFila);
            System.out.println("-> 🧼 Purgado con éxito el molde de etiquetas del Anexo 6.");
        }
    }

    /**
     * Annex 6 in two passes. First, tags are replaced in body paragraphs and in every table except
     * the learning-outcome table, nested tables included. Then that table is found by its header
     * words, falling back to the last table. One row per outcome of the first student is cloned
     * below the model row, each cell filled according to the model cell's tag, and the model row
     * is then removed.
     */
    public XWPFDocument procesarDocumentoEnMemoriaAnexo6(
            GenerarDocumentoContext ctx) throws IOException {

        // 1. Cargamos el esqueleto .docx de la plantilla Anexo 6
        ClassPathResource resource = new ClassPathResource("plantillas/" + ctx.plantilla());
        java.io.InputStream fis = resource.getInputStream();
        XWPFDocument document = new XWPFDocument(fis);

        // 2. Extraemos el DTO del contexto
        Convenio dto = ctx.datos();

        if (dto != null) {
            dto.sincronizarCamposPlanosTemplate();
        }

        // 3. Construimos el diccionario global con los datos del Empresa y Alumno
        Map<String, Object> data = new java.util.HashMap<>();
        // With a null agreement the map holds only "fechaHoy", and the processor is not called.
        if (dto != null) {
            // Datos raíz del convenio
            data.put("numeroAcuerdo", dto.getNumeroAcuerdo() != null ? dto.getNumeroAcuerdo() : "");
            data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
            data.put("nombreEmpresa", dto.getEmpresaNombre() != null ? dto.getEmpresaNombre() : "");

            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = dto.getAlumnos();
            com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;

            if (primerAlumno != null) {
                // Datos del primer alumno
                data.put("nombreAlumno", primerAlumno.getNombre() != null ? primerAlumno.getNombre() : "");
                data.put("apellidosAlumno", primerAlumno.getApellidos() != null ? primerAlumno.getApellidos() : "");
                data.put("dniAlumno", primerAlumno.getDni() != null ? primerAlumno.getDni() : "");
                data.put("cicloFormativo", primerAlumno.getCicloFormativo() != null ? primerAlumno.getCicloFormativo() : "");
            }

            // El procesador específico completa el mapa 'data'
            if (anexo6Processor != null) {
                anexo6Processor.procesarDatosEspecificos(ctx, data);
                System.out.println("🟢 [STRATEGY] Anexo6Processor ha inyectado con éxito todos los campos de contacto en el mapa 'data'.");
            } else {
                System.out.println("⚠️ [ALERTA] El anexo6Processor no está correctamente inyectado.");
            }
        }

        // Put after the processor, so the date tag is always today's date whatever the processor
        // wrote.
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));

        // 4. PRIMERA PASADA: Escaneo de etiquetas en los párrafos del cuerpo
        for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : document.getParagraphs()) {
            replaceInParagraph(paragraph, data);
        }

        // Reemplazo en las tablas raíz y sus tablas anidadas
        int totalTablasExistentes = document.getTables().size();
        System.out.println("  [POI] Escaneando " + totalTablasExistentes + " tablas raíz en busca de etiquetas de fechas/horarios...");

        // Tables in the document are counted once, and nothing is inserted during this pass, so
        // the count stays valid.
        for (int t = 0; t < totalTablasExistentes; t++) {
            org.apache.poi.xwpf.usermodel.XWPFTable tablaAExaminar = document.getTables().get(t);

            // La tabla de RAs se excluye aquí: su fila molde se rellena más adelante
            if (tablaAExaminar.getRows().size() > 0) {
                // obtenerTextoDeFila upper-cases the row, so a template "{{modulo}}" also matches
                // "{{MODULO}}" here. The outcome table's model tags are therefore not blanked
                // before the second pass fills them.
                String textoFilaMuestra = obtenerTextoDeFila(tablaAExaminar.getRow(0));
                if (textoFilaMuestra.contains("{{MODULO}}") || textoFilaMuestra.contains("DENOMINACIÓN")) {
                    System.out.println("  -> [POI] Tabla índice [" + t + "] identificada como tabla de RAs. Saltando reemplazo plano.");
                    continue;
                }
            }

            // Replaces tags in this table and in all tables nested inside its cells, at any depth.
            procesarTablaYSubtablasRecursivo(tablaAExaminar, data);
        }
        System.out.println("  [POI] Sustitución de etiquetas fijas en tablas y cabeceras completada con éxito.");

        // 5. SEGUNDA PASADA: Localizar la tabla dinámica de Resultados de Aprendizaje
        org.apache.poi.xwpf.usermodel.XWPFTable tablaPlan = null;
        int indiceFilaModelo = 2;
        int totalTablas = document.getTables().size();

        System.out.println("  [POI] Iniciando rastreo de cabeceras en las " + totalTablas + " tablas...");

        for (int t = 0; t < totalTablas; t++) {
            org.apache.poi.xwpf.usermodel.XWPFTable table = document.getTables().get(t);

            // Escaneamos las primeras 4 filas para localizar la cabecera de la tabla
            int maxFilasAExaminar = Math.min(table.getRows().size(), 4);
            for (int r = 0; r < maxFilasAExaminar; r++) {
                org.apache.poi.xwpf.usermodel.XWPFTableRow fila = table.getRow(r);
                String textoFila = obtenerTextoDeFila(fila);

                if (textoFila.contains("DENOMINACIÓN") && textoFila.contains("RESULTADOS") && textoFila.contains("APRENDIZAJE")) {
                    tablaPlan = table;
                    // Example: a header found in row 1 makes row 2 the model row.
                    indiceFilaModelo = r + 1; // La fila molde está justo debajo de la cabecera
                    System.out.println("  🎯 ¡TABLA IDENTIFICADA CON ÉXITO! Localizada en la Tabla índice [" + t + "]");
                    break;
                }
            }
            if (tablaPlan != null) break;
        }

        // Si no se encontraron las palabras clave en la cabecera, usamos la última tabla del documento
        if (tablaPlan == null && totalTablas > 0) {
            // Fallback: the last table is used, with the model at row 2 when it has at least three
            // rows and at row 1 otherwise.
            tablaPlan = document.getTables().get(totalTablas - 1);
            indiceFilaModelo = tablaPlan.getRows().size() >= 3 ? 2 : 1;
        }

        if (tablaPlan == null) {
            System.out.println("  ❌ ERROR CRÍTICO: El documento no contiene ninguna tabla.");
            return document;
        }

        // 6. Extraer el vector de Resultados de Aprendizaje del Alumno
        List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = (dto != null) ? dto.getAlumnos() : null;
        com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;

        List<com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno> listaRAs =
                (primerAlumno != null) ? primerAlumno.getResultadosAprendizaje() : null;

        // Needs a row at the model index and at least one outcome. Otherwise the model row stays
        // in the document with its tags.
        if (tablaPlan.getRows().size() > indiceFilaModelo && listaRAs != null && !listaRAs.isEmpty()) {
            org.apache.poi.xwpf.usermodel.XWPFTableRow filaEstiloModelo = tablaPlan.getRow(indiceFilaModelo);
            int totalColumnasModelo = filaEstiloModelo.getTableCells().size();

            int filaDestinoActual = indiceFilaModelo + 1;
            System.out.println("  🔥 -> [POI] Escribiendo " + listaRAs.size() + " RAs pedagógicos desde la ficha del Alumno.");

            for (com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno ra : listaRAs) {
                if (ra == null) continue;

                org.apache.poi.xwpf.usermodel.XWPFTableRow filaTrabajo = tablaPlan.insertNewTableRow(filaDestinoActual);

                // Copiamos las propiedades de fila de la fila molde
                if (filaTrabajo.getCtRow() != null && filaEstiloModelo.getCtRow() != null) {
                    // Gives the new row the model row's row-level properties.
                    filaTrabajo.getCtRow().setTrPr(filaEstiloModelo.getCtRow().getTrPr());
                }
                for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.createCell();
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaModelo = filaEstiloModelo.getCell(cellIdx);
                    if (celdaModelo != null && celdaModelo.getCTTc() != null && celdaNueva.getCTTc() != null && celdaModelo.getCTTc().getTcPr() != null) {
                        // Each new cell gets its own copy of the matching model cell's properties.
                        celdaNueva.getCTTc().setTcPr((org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr) celdaModelo.getCTTc().getTcPr().copy());
                    }
                    limpiarContenidoCelda(celdaNueva);
                    org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                    if (celdaModelo != null && !celdaModelo.getParagraphs().isEmpty()) {
                        parrafo.setAlignment(celdaModelo.getParagraphs().get(0).getAlignment());
                    }
                    org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                    run.setFontFamily("Arial");
                    run.setFontSize(10);

                    // getText is not upper-cased here, so the checks below are case-sensitive.
                    String textoOriginalEtiqueta = (celdaModelo != null) ? celdaModelo.getText().trim() : "";
                    String valorFinalAInyectar = "";

                    // Valor según la etiqueta de la celda molde
                    if (textoOriginalEtiqueta.contains("{{modulo}}") || textoOriginalEtiqueta.contains("MODULO")) {
                        valorFinalAInyectar = ra.getModulo() != null ? ra.getModulo() : "";
                        run.setBold(true);
                    } else if (textoOriginalEtiqueta.contains("{{reducido}}") || textoOriginalEtiqueta.contains("CODIGORA")) {
                        valorFinalAInyectar = ra.getReducido() != null ? ra.getReducido() : "";
                        run.setBold(true);
                    } else if (textoOriginalEtiqueta.contains("{{nombreDescripcion}}") || textoOriginalEtiqueta.contains("DESCRIPCION")) {
                        valorFinalAInyectar = ra.getNombreDescripcion() != null ? ra.getNombreDescripcion() : "";
                    } else {
                        // A column with no recognised tag copies the model's literal text, so any
                        // "{{...}}" left there appears unreplaced in every row.
                        valorFinalAInyectar = textoOriginalEtiqueta;
                    }

                    run.setText(valorFinalAInyectar);
                }
                filaDestinoActual++;
            }
            // Removes the model row once all outcome rows exist below it.
            tablaPlan.removeRow(indiceFilaModelo);            // Eliminamos la fila molde con las etiquetas
        }
        return document;
    }

    /**
     * Visits every paragraph of every cell, then goes down into each nested table, so tags are
     * replaced at any depth. Recursion ends when a cell contains no tables.
     */
    private void procesarTablaYSubtablasRecursivo(org.apache.poi.xwpf.usermodel.XWPFTable tabla, Map<String, Object> data) {
        for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : tabla.getRows()) {
            for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {

                // 1. Procesamos los párrafos directos de la celda
                for (org.apache.poi.xwpf.usermodel.XWPFParagraph pCelda : cell.getParagraphs()) {
                    replaceInParagraph(pCelda, data);
                }

                // 2. Si la celda contiene tablas anidadas, las procesamos también
                if (cell.getTables() != null && !cell.getTables().isEmpty()) {
                    for (org.apache.poi.xwpf.usermodel.XWPFTable subTabla : cell.getTables()) {
                        System.out.println("📦 [POI RECURSIVO] Detectada doble tabla (Periodo/Calendario/Horario). Destripando sub-celdas...");
                        procesarTablaYSubtablasRecursivo(subTabla, data); // Re-entramos recursivamente al interior
                    }
                }
            }
        }
    }

    /**
     * Joins each cell's text with a space, upper-cases the result and trims it. Cells "Módulo" and
     * "ra" give "MÓDULO RA". A null row gives "".
     */
    private String obtenerTextoDeFila(org.apache.poi.xwpf.usermodel.XWPFTableRow fila) {
        if (fila == null) return "";
        StringBuilder resultado = new StringBuilder();
        for (org.apache.poi.xwpf.usermodel.XWPFTableCell celda : fila.getTableCells()) {
            if (celda != null && celda.getText() != null) {
                resultado.append(celda.getText()).append(" ");
            }
        }
        return resultado.toString().toUpperCase().trim();
    }

    /**
     * Genera el Anexo 8 rellenando las etiquetas y la tabla de RAs del primer alumno.
     */
    public XWPFDocument procesarDocumentoEnMemoriaAnexo8(GenerarDocumentoContext ctx) throws IOException {

        // Annex 8 flow: the map takes the agreement, the first student and anexo8Processor, and
        // body paragraphs are replaced. Then every table row is checked for outcome tags. Ordinary
        // rows are filled in place, while the model row is held back and reused as the first
        // outcome row, with further rows inserted below it.
        ClassPathResource resource = new ClassPathResource("plantillas/" + ctx.plantilla());
        java.io.InputStream fis = resource.getInputStream();
        XWPFDocument document = new XWPFDocument(fis);

        Convenio dto = ctx.datos();

        if (dto != null) {
            dto.sincronizarCamposPlanosTemplate();
        }

        Map<String, Object> data = new java.util.HashMap<>();
        if (dto != null) {
            data.put("numeroAcuerdo", dto.getNumeroAcuerdo() != null ? dto.getNumeroAcuerdo() : "");
            data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
            data.put("nombreEmpresa", dto.getEmpresaNombre() != null ? dto.getEmpresaNombre() : "");
            // Name and surnames are joined with a space and trimmed into one value.
            data.put("nombreProfesor", (dto.getNombreProfesor() + " " + dto.getApellidosProfesor()).trim());

            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = dto.getAlumnos();
            com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;

            if (primerAlumno != null) {
                data.put("nombreAlumno", primerAlumno.getNombre() != null ? primerAlumno.getNombre() : "");
                data.put("apellidosAlumno", primerAlumno.getApellidos() != null ? primerAlumno.getApellidos() : "");
                data.put("dniAlumno", primerAlumno.getDni() != null ? primerAlumno.getDni() : "");
                data.put("cicloFormativo", primerAlumno.getCicloFormativo() != null ? primerAlumno.getCicloFormativo() : "");
            }

            // Runs last among the agreement-based keys, so the processor can overwrite them.
            // "fechaHoy" is set afterwards and always wins.
            if (anexo8Processor != null) {
                anexo8Processor.procesarDatosEspecificos(ctx, data);
            }
        }

        data.put("fechaHoy", LocalDate.now().format(FORMATTER));

        // 2. Reemplazo en los párrafos del cuerpo
        for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : document.getParagraphs()) {
            replaceInParagraph(paragraph, data);
        }

        // 3. Localizamos el molde de RAs celda a celda
        org.apache.poi.xwpf.usermodel.XWPFTable tablaHibrida = null;
        // -1 means no model row was found. It guards the generation step below.
        int indiceFilaModelo = -1;

        // Every row of every table is scanned without stopping. If several rows carry outcome
        // tags, the last one found becomes the model, and each earlier match is left unfilled.
        for (org.apache.poi.xwpf.usermodel.XWPFTable tabla : document.getTables()) {
            for (int r = 0; r < tabla.getRows().size(); r++) {
                org.apache.poi.xwpf.usermodel.XWPFTableRow fila = tabla.getRow(r);
                boolean esFilaMoldeRA = false;

                // Buscamos ocurrencias textuales de etiquetas de RA dentro de las celdas de esta fila
                for (org.apache.poi.xwpf.usermodel.XWPFTableCell celdaEval : fila.getTableCells()) {
                    String textoCelda = celdaEval.getText().trim();
                    // Case-sensitive match on the trimmed cell text.
                    if (textoCelda.contains("{{modulo}}") || textoCelda.contains("{{reducido}}") || textoCelda.contains("CODIGORA") || textoCelda.contains("{{CODIGORA}}")) {
                        esFilaMoldeRA = true;
                        break;
                    }
                }

                if (esFilaMoldeRA) {
                    tablaHibrida = tabla;
                    indiceFilaModelo = r;
                    System.out.println("🎯 [POI] Fila molde de RAs detectada celda a celda en la Fila [" + r + "]");
                } else {
                    // Si no es la fila molde, sustituimos etiquetas en sus celdas y en las tablas anidadas
                    for (org.apache.poi.xwpf.usermodel.XWPFTableCell celda : fila.getTableCells()) {
                        for (org.apache.poi.xwpf.usermodel.XWPFParagraph p : celda.getParagraphs()) {
                            replaceInParagraph(p, data);
                        }

                        // Goes one level into nested tables only. Tables nested deeper are not
                        // filled on this path.
                        if (celda.getTables() != null) {
                            for (org.apache.poi.xwpf.usermodel.XWPFTable subTabla : celda.getTables()) {
                                for (org.apache.poi.xwpf.usermodel.XWPFTableRow subRow : subTabla.getRows()) {
                                    for (org.apache.poi.xwpf.usermodel.XWPFTableCell subCell : subRow.getTableCells()) {
                                        for (org.apache.poi.xwpf.usermodel.XWPFParagraph pSub : subCell.getParagraphs()) {
                                            replaceInParagraph(pSub, data);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 4. Generación de una fila por cada RA
        if (tablaHibrida != null && indiceFilaModelo != -1) {
            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = (dto != null) ? dto.getAlumnos() : null;
            com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;

            List<com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno> listaRA =
                    (primerAlumno != null) ? primerAlumno.getResultadosAprendizaje() : null;

            // With no outcomes the model row is left with its tags and nothing is inserted.
            if (listaRA != null && !listaRA.isEmpty()) {
                org.apache.poi.xwpf.usermodel.XWPFTableRow filaEstiloModelo = tablaHibrida.getRow(indiceFilaModelo);
                int totalColumnasModelo = filaEstiloModelo.getTableCells().size();

                // Outcomes after the first are inserted just below the model, one after another.
                int filaDestinoActual = indiceFilaModelo + 1;

                // Guardamos el texto de las etiquetas de la fila molde antes de sobrescribirla
                List<String> etiquetasOriginalesMemoria = new java.util.ArrayList<>();
                // The tags are captured before the first outcome overwrites the model row in
                // place, because later rows still need each column's tag to pick a value.
                for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaM = filaEstiloModelo.getCell(cellIdx);
                    etiquetasOriginalesMemoria.add(celdaM != null ? celdaM.getText().trim() : "");
                }

                System.out.println("🔥 [POI] Estirando " + listaRA.size() + " RAs secuenciales (RA-1 al RA-8) con checkboxes Unicode manuales.");

                for (int indexRA = 0; indexRA < listaRA.size(); indexRA++) {
                    com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno ra = listaRA.get(indexRA);
                    if (ra == null) continue;

                    org.apache.poi.xwpf.usermodel.XWPFTableRow filaTrabajo;
                    // The first outcome reuses the model row itself, so no removal step is needed.
                    // Example: model at row 4 with 3 outcomes puts the first in row 4, the second
                    // in row 5 and the third in row 6.
                    if (indexRA == 0) {
                        filaTrabajo = filaEstiloModelo;
                    } else {
                        filaTrabajo = tablaHibrida.insertNewTableRow(filaDestinoActual++);
                        if (filaTrabajo.getCtRow() != null && filaEstiloModelo.getCtRow() != null) {
                            // New rows copy the model's row-level properties.
                            filaTrabajo.getCtRow().setTrPr(filaEstiloModelo.getCtRow().getTrPr());
                        }
                        // Creamos las celdas copiando las propiedades de las celdas molde
                        for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                            // New cells receive the model's cell properties but no text. A column
                            // that ends in the last branch therefore stays empty on rows after the
                            // first.
                            org.apache.poi.xwpf.usermodel.XWPFTableCell celdaOriginal = filaEstiloModelo.getCell(cellIdx);
                            org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.createCell();
                            if (celdaOriginal != null && celdaOriginal.getCTTc() != null && celdaNueva.getCTTc() != null && celdaOriginal.getCTTc().getTcPr() != null) {
                                celdaNueva.getCTTc().setTcPr((org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr) celdaOriginal.getCTTc().getTcPr().copy());
                            }
                        }
                    }

                    // Valores del RA con nulos convertidos a cadena vacía
                    String codigoRaSeguro = ra.getReducido() != null ? ra.getReducido() : "";
                    // Null fields become "", so a cell is cleared instead of showing a stale tag.
                    String moduloSeguro = ra.getModulo() != null ? ra.getModulo() : "";

                    // Rellenamos cada celda según la etiqueta original de su columna
                    for (int i = 0; i < totalColumnasModelo; i++) {
                        org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.getCell(i);
                        String textoOriginalEtiqueta = etiquetasOriginalesMemoria.get(i);

                        if (textoOriginalEtiqueta.contains("{{modulo}}") || textoOriginalEtiqueta.contains("MODULO")) {
                            // Clears the reused or new cell before writing, so the first outcome's
                            // row loses its model tag text.
                            limpiarContenidoCelda(celdaNueva);
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                            run.setFontFamily("Arial");
                            run.setFontSize(10);
                            run.setText(moduloSeguro);

                        } else if (textoOriginalEtiqueta.contains("{{reducido}}") || textoOriginalEtiqueta.contains("CODIGORA") || textoOriginalEtiqueta.contains("{{CODIGORA}}")) {
                            limpiarContenidoCelda(celdaNueva);
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                            run.setFontFamily("Arial");
                            run.setFontSize(10);
                            run.setBold(true);
                            run.setText(codigoRaSeguro);

                        } else if (i >= 2 && i <= 5) {
                            // Columnas 2 a 5: casillas de verificación vacías
                            limpiarContenidoCelda(celdaNueva);
                            // Checkbox cells are centred and hold only the box character, whatever
                            // the model cell contained.
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            parrafo.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();

                            // Casilla vacía ☐ en MS Gothic
                            run.setFontFamily("MS Gothic");
                            run.setFontSize(12);
                            run.setText("\u2610");

                        } else {
                            // Resto de columnas: solo la fila molde (primer RA) conserva etiquetas que sustituir
                            if (indexRA == 0) {
                                // Only the model row still holds the original paragraphs, so other
                                // tags in it are replaced with the map. Cells in inserted rows
                                // have nothing to replace and stay blank.
                                for (org.apache.poi.xwpf.usermodel.XWPFParagraph pCelda : celdaNueva.getParagraphs()) {
                                    replaceInParagraph(pCelda, data);
                                }
                            }
                        }
                    }
                }
                System.out.println("-> [POI] Tabla híbrida del Anexo 8 consolidada con éxito.");
            }
        } else {
            System.out.println("❌ ERROR CRÍTICO: No se localizó la estructura de RAs celda a celda en la plantilla del Anexo 8.");
        }

        return document;
    }

    /**
     * Same flow as annex 8 with anexo9Processor. The model row is also detected by "MÓDULO" or
     * "RESULTADO", the code column also matches "RESULTADO" and "MÓDULO", and checkboxes go in
     * columns 2 and 3 instead of 2–5. Nested tables are filled one level deep.
     */
    public XWPFDocument procesarDocumentoEnMemoriaAnexo9(GenerarDocumentoContext ctx) throws IOException {
        ClassPathResource resource = new ClassPathResource("plantillas/" + ctx.plantilla());
        java.io.InputStream fis = resource.getInputStream();
        XWPFDocument document = new XWPFDocument(fis);

        Convenio dto = ctx.datos();

        if (dto != null) {
            dto.sincronizarCamposPlanosTemplate();
        }
        Map<String, Object> data = new java.util.HashMap<>();
        if (dto != null) {
            data.put("numeroAcuerdo", dto.getNumeroAcuerdo() != null ? dto.getNumeroAcuerdo() : "");
            data.put("cursoAcademico", dto.getCursoAcademico() != null ? dto.getCursoAcademico() : "");
            data.put("nombreEmpresa", dto.getEmpresaNombre() != null ? dto.getEmpresaNombre() : "");
            // Name and surnames are joined with a space and trimmed into one value.
            data.put("nombreProfesor", (dto.getNombreProfesor() + " " + dto.getApellidosProfesor()).trim());
            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = dto.getAlumnos();
            com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;
            if (primerAlumno != null) {
                data.put("nombreAlumno", primerAlumno.getNombre() != null ? primerAlumno.getNombre() : "");
                data.put("apellidosAlumno", primerAlumno.getApellidos() != null ? primerAlumno.getApellidos() : "");
                data.put("dniAlumno", primerAlumno.getDni() != null ? primerAlumno.getDni() : "");
                data.put("cicloFormativo", primerAlumno.getCicloFormativo() != null ? primerAlumno.getCicloFormativo() : "");

            }
            // Runs after the agreement and student keys, so it can overwrite them. "fechaHoy" is
            // set afterwards and always wins.
            if (anexo9Processor != null) {
                anexo9Processor.procesarDatosEspecificos(ctx, data);
            }
        }
        // Set last, so the date always reflects the current day.
        data.put("fechaHoy", LocalDate.now().format(FORMATTER));
        for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : document.getParagraphs()) {
            replaceInParagraph(paragraph, data);
        }
        org.apache.poi.xwpf.usermodel.XWPFTable tablaValoracion = null;
        int indiceFilaModelo = -1;
        // All rows of all tables are scanned, and the last row matching any marker becomes the
        // model. A header row containing "RESULTADO" or "MÓDULO" also counts as a match.
        for (org.apache.poi.xwpf.usermodel.XWPFTable tabla : document.getTables()) {
            for (int r = 0; r < tabla.getRows().size(); r++) {
                org.apache.poi.xwpf.usermodel.XWPFTableRow fila = tabla.getRow(r);
                boolean esFilaMoldeRA = false;
                for (org.apache.poi.xwpf.usermodel.XWPFTableCell celdaEval : fila.getTableCells()) {
                    String textoCelda = celdaEval.getText().trim();
                    if (textoCelda.contains("{{modulo}}") || textoCelda.contains("{{reducido}}") || textoCelda.contains("CODIGORA") || textoCelda.contains("MÓDULO") || textoCelda.contains("RESULTADO")) {
                        esFilaMoldeRA = true;
                        break;
                    }
                }
                if (esFilaMoldeRA) {
                    tablaValoracion = tabla;
                    indiceFilaModelo = r;
                    System.out.println("🎯 [POI] Fila molde de RAs detectada celda a celda en la Fila [" + r + "] para el Anexo 9");
                } else {
                    for (org.apache.poi.xwpf.usermodel.XWPFTableCell celda : fila.getTableCells()) {
                        for (org.apache.poi.xwpf.usermodel.XWPFParagraph p : celda.getParagraphs()) {
                            replaceInParagraph(p, data);
                        }
                        // One level of nested tables is filled. Deeper tables are not reached.
                        if (celda.getTables() != null) {
                            for (org.apache.poi.xwpf.usermodel.XWPFTable subTabla : celda.getTables()) {
                                for (org.apache.poi.xwpf.usermodel.XWPFTableRow subRow : subTabla.getRows()) {
                                    for (org.apache.poi.xwpf.usermodel.XWPFTableCell subCell : subRow.getTableCells()) {
                                        for (org.apache.poi.xwpf.usermodel.XWPFParagraph pSub : subCell.getParagraphs()) {
                                            replaceInParagraph(pSub, data);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Without a model row, or without outcomes for the first student, the document is returned
        // with only the map tags replaced.
        if (tablaValoracion != null && indiceFilaModelo != -1) {
            List<com.lanromex.fctmongo.entity.Alumno> listaAlumnos = (dto != null) ? dto.getAlumnos() : null;
            com.lanromex.fctmongo.entity.Alumno primerAlumno = (listaAlumnos != null && !listaAlumnos.isEmpty()) ? listaAlumnos.get(0) : null;
            List<com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno> listaRA = (primerAlumno != null) ? primerAlumno.getResultadosAprendizaje() : null;
            if (listaRA != null && !listaRA.isEmpty()) {
                org.apache.poi.xwpf.usermodel.XWPFTableRow filaEstiloModelo = tablaValoracion.getRow(indiceFilaModelo);
                int totalColumnasModelo = filaEstiloModelo.getTableCells().size();
                int filaDestinoActual = indiceFilaModelo + 1;
                // Stores the model's column tags before row 0 is overwritten in place, so every
                // later row chooses values by the same column tags.
                List<String> etiquetasOriginalesMemoria = new java.util.ArrayList<>();
                for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                    org.apache.poi.xwpf.usermodel.XWPFTableCell celdaM = filaEstiloModelo.getCell(cellIdx);
                    etiquetasOriginalesMemoria.add(celdaM != null ? celdaM.getText().trim() : "");
                }
                System.out.println("🔥 [POI] Estirando " + listaRA.size() + " RAs secuenciales (RA-1 al RA-8) en la matriz del Anexo 9.");
                for (int indexRA = 0; indexRA < listaRA.size(); indexRA++) {
                    com.lanromex.fctmongo.entity.Alumno.ResultadoAprendizajeAlumno ra = listaRA.get(indexRA);
                    if (ra == null) continue;
                    org.apache.poi.xwpf.usermodel.XWPFTableRow filaTrabajo;
                    // The first outcome writes into the model row itself, and later outcomes are
                    // inserted in order below it.
                    if (indexRA == 0) {
                        filaTrabajo = filaEstiloModelo;
                    } else {
                        filaTrabajo = tablaValoracion.insertNewTableRow(filaDestinoActual++);
                        if (filaTrabajo.getCtRow() != null && filaEstiloModelo.getCtRow() != null) {
                            filaTrabajo.getCtRow().setTrPr(filaEstiloModelo.getCtRow().getTrPr());
                        }
                        for (int cellIdx = 0; cellIdx < totalColumnasModelo; cellIdx++) {
                            org.apache.poi.xwpf.usermodel.XWPFTableCell celdaOriginal = filaEstiloModelo.getCell(cellIdx);
                            org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.createCell();
                            if (celdaOriginal != null && celdaOriginal.getCTTc() != null && celdaNueva.getCTTc() != null && celdaOriginal.getCTTc().getTcPr() != null) {
                                celdaNueva.getCTTc().setTcPr((org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr) celdaOriginal.getCTTc().getTcPr().copy());
                            }
                        }
                    }
                    // Null module or code becomes "", so the cell is cleared instead of keeping a
                    // tag.
                    String codigoRaSeguro = ra.getReducido() != null ? ra.getReducido() : "";
                    String moduloSeguro = ra.getModulo() != null ? ra.getModulo() : "";
                    for (int i = 0; i < totalColumnasModelo; i++) {
                        org.apache.poi.xwpf.usermodel.XWPFTableCell celdaNueva = filaTrabajo.getCell(i);
                        String textoOriginalEtiqueta = etiquetasOriginalesMemoria.get(i);
                        // A module tag beats a code tag, and both beat the checkbox columns. A
                        // column tagged with both "MÓDULO" and "RESULTADO" therefore gets the
                        // module.
                        if (textoOriginalEtiqueta.contains("{{modulo}}") || textoOriginalEtiqueta.contains("MODULO") || textoOriginalEtiqueta.contains("MÓDULO")) {
                            limpiarContenidoCelda(celdaNueva);
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                            run.setFontFamily("Arial");
                            run.setFontSize(10);
                            run.setText(moduloSeguro);
                        } else if (textoOriginalEtiqueta.contains("{{reducido}}") || textoOriginalEtiqueta.contains("CODIGORA") || textoOriginalEtiqueta.contains("RESULTADO")) {
                            limpiarContenidoCelda(celdaNueva);
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                            run.setFontFamily("Arial");
                            run.setFontSize(10);
                            run.setBold(true);
                            run.setText(codigoRaSeguro);
                        } else if (i == 2 || i == 3) {
                            // Columnas 2 y 3: casillas de verificación vacías
                            limpiarContenidoCelda(celdaNueva);
                            // Columns 2 and 3, when not claimed by a tag, become centred empty
                            // boxes in MS Gothic at size 12.
                            org.apache.poi.xwpf.usermodel.XWPFParagraph parrafo = celdaNueva.getParagraphs().get(0);
                            parrafo.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
                            org.apache.poi.xwpf.usermodel.XWPFRun run = parrafo.createRun();
                            run.setFontFamily("MS Gothic");
                            run.setFontSize(12);
                            run.setText("\u2610");
                        } else {
                            // Only the model row's own cells still contain text to substitute. New
                            // rows' leftover columns stay empty.
                            if (indexRA == 0) {
                                for (org.apache.poi.xwpf.usermodel.XWPFParagraph pCelda : celdaNueva.getParagraphs()) {
                                    replaceInParagraph(pCelda, data);
                                }
                            }
                        }
                    }
                }
                System.out.println("-> [POI] Tabla de valoración del Anexo 9 consolidada al 100% con éxito.");
            }
        } else {
            System.out.println("❌ ERROR CRÍTICO: No se localizó la estructura de RAs celda a celda en la plantilla del Anexo 9.");
        }
        return document;
    }

    /**
     * Replaces tags in a table and in its nested tables at any depth. A table whose first row
     * contains "{{MODULO}}", "PLANDEFORMACIÓN" or "MÓDULO" (upper-cased) is skipped together with
     * everything nested inside it. The check runs again at each nesting level.
     */
    private void procesarTablaFijaYAnidadasAnexo9(org.apache.poi.xwpf.usermodel.XWPFTable tabla, Map<String, Object> data) {
        if (tabla.getRows().size() > 0) {
            String textoMuestra = obtenerTextoDeFila(tabla.getRow(0));
            if (textoMuestra.contains("{{MODULO}}") || textoMuestra.contains("PLANDEFORMACIÓN") || textoMuestra.contains("MÓDULO")) {
                return;
            }
        }
        for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : tabla.getRows()) {
            for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {
                for (org.apache.poi.xwpf.usermodel.XWPFParagraph p : cell.getParagraphs()) {
                    replaceInParagraph(p, data);
                }
                if (cell.getTables() != null && !cell.getTables().isEmpty()) {
                    for (org.apache.poi.xwpf.usermodel.XWPFTable tablaAnidada : cell.getTables()) {
                        procesarTablaFijaYAnidadasAnexo9(tablaAnidada, data);
                    }
                }
            }
        }
    }

    /**
     * Spring builds the bean through this constructor. The processors map is injected into its
     * field afterwards, so it cannot be used here.
     */
    public TemplateService(final Anexo6Processor anexo6Processor, final Anexo8Processor anexo8Processor,
                           final Anexo9Processor anexo9Processor) {
        this.anexo6Processor = anexo6Processor;
        this.anexo8Processor = anexo8Processor;
        this.anexo9Processor = anexo9Processor;
    }

}
