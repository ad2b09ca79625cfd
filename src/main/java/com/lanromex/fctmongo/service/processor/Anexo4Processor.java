/*
 * Builds the data for the ANEXO_4 template in two stages. First it writes scalar placeholders into
 * the shared map: agreement, company, professor, first company tutor, and today's and signing
 * dates, with strings trimmed and nulls turned into empty text. Then it takes the raw Apache POI
 * document that the caller must have stored under DOCUMENT_RAW_POI and finds the first table row
 * whose text names a student placeholder. That row serves as a template: it inserts one new row
 * per student below it, copies cell formatting and fonts from it, fills in student fields, and
 * finally removes the template row.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.TutorEmpresa;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.springframework.stereotype.Component;

@Component
public class Anexo4Processor implements AnexoProcessor {

    /**
     * One dd/MM/yyyy pattern serves every date this processor writes, so day and month are always
     * two digits. DateTimeFormatter is immutable, so a single static instance is shared across
     * calls.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Override
    public String getTipoDocumento() { return "ANEXO_4"; }

    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        Convenio dto = ctx.datos();
        // Without a convenio nothing is written to the map and the document's tables are not
        // touched.
        if (dto == null) return;

        System.out.println("\n🔥 ====== [MOTOR DE TABLAS DINÁMICAS: ANEXO 4] ======");

        // 1. EXTRACCIÓN DE VARIABLES GLOBALES
        data.put("numeroAcuerdo", desinfectar(dto.getNumeroAcuerdo()));
        // Values pass through desinfectar, which trims them and maps null to an empty string.
        data.put("cursoAcademico", desinfectar(dto.getCursoAcademico()));
        data.put("familiaProfesional", desinfectar(dto.getFamiliaProfesionalNombreStr()));
        // cicloFormativo is the exception: it is left untrimmed and defaults to "-" rather than
        // empty text.
        data.put("cicloFormativo", dto.getAlumnoCiclo() != null ? dto.getAlumnoCiclo() : "-");
        data.put("nombreEmpresa", desinfectar(dto.getEmpresaNombre()));
        data.put("direccion", desinfectar(dto.getEmpresaDireccion()));

        data.put("nombreProfesor", desinfectar(dto.getNombreProfesor()));
        data.put("apellidosProfesor", desinfectar(dto.getApellidosProfesor()));
        data.put("dniProfesor", desinfectar(dto.getDniProfesor()));
        data.put("emailProfesor", desinfectar(dto.getEmailProfesor()));

        // 2. LÓGICA DE TUTOR DE EMPRESA
        if (dto.getTutoresEmpresa() != null && !dto.getTutoresEmpresa().isEmpty()) {
            // Only the first tutor is used. The same trimmed values go under both the
            // ...TutorEmpresa and ...Tutor keys, but the surname goes only under
            // apellidoTutorEmpresa.
            TutorEmpresa tutor = dto.getTutoresEmpresa().get(0);
            
            // A null first element writes none of the tutor keys, whereas a null or empty list
            // takes the else branch and writes empty DNI and email values.
            if (tutor != null) {
                String nombreTut = tutor.getNombre() != null ? tutor.getNombre().trim() : "";
                String apellidosTut = tutor.getApellidos() != null ? tutor.getApellidos().trim() : "";
                String dniTut = tutor.getDni() != null ? tutor.getDni().trim() : "";
                String emailTut = tutor.getEmail() != null ? tutor.getEmail().trim() : "";

                System.out.println("  -> 👔 [DEBUG ANEXO 4] Tutor recuperado con éxito: " + nombreTut + " " + apellidosTut);
                System.out.println("     ├─ DNI extraído de BBDD:   [" + dniTut + "]");
                System.out.println("     ├─ Email extraído de BBDD: [" + emailTut + "]");

                data.put("nombreTutorEmpresa", nombreTut);
                data.put("apellidoTutorEmpresa", apellidosTut);
                
                data.put("dniTutorEmpresa", dniTut);
                data.put("emailTutorEmpresa", emailTut);
                data.put("nombreTutor", nombreTut);

                data.put("dniTutor", dniTut);
                data.put("emailTutor", emailTut);
            }
        } else {
            System.out.println("  -> ⚠️ [DEBUG ANEXO 4] El array 'tutoresEmpresa' está completamente VACÍO en este convenio.");
            // Only the DNI and email keys get empty defaults here, in camelCase and lowercase
            // spellings; the name keys stay unset.
            data.put("dniTutorEmpresa", "");
            data.put("emailTutorEmpresa", "");
            data.put("dnitutorempresa", "");    // variante en minúsculas
            data.put("emailtutorempresa", "");  // variante en minúsculas
        }

        data.put("fechaHoy", LocalDate.now().format(FORMATTER));
        // fechaFirma is formatted when present and empty otherwise; fechaHoy is the server's
        // current local date.
        data.put("fechaFirma", dto.getFechaFirma() != null ? dto.getFechaFirma().format(FORMATTER) : "");

        // 3. MOTOR APACHE POI DE BAJO NIVEL
        XWPFDocument doc = (XWPFDocument) data.get("DOCUMENT_RAW_POI");
        // Any early return from here on happens after all scalar values are already in the map.
        // Only the table work is skipped when the document is absent or has no tables.
        if (doc == null || doc.getTables().isEmpty()) {
            System.err.println("  -> ❌ ALERTA POI: No se localizó la referencia 'DOCUMENT_RAW_POI' en el mapa de datos.");
            return;
        }

        XWPFTable tablaAlumnos = null;
        int indiceFilaModelo = -1;

        // Scans tables in document order and rows from the top, joining each row's cell texts in
        // upper case. Upper-casing lets {{nombreAlumno}} match as NOMBREALUMNO, and the first row
        // holding any of the three student keys becomes the template row.
        for (XWPFTable table : doc.getTables()) {
            for (int r = 0; r < table.getRows().size(); r++) {
                XWPFTableRow fila = table.getRow(r);
                StringBuilder textoFila = new StringBuilder();
                for (XWPFTableCell celda : fila.getTableCells()) {
                    textoFila.append(celda.getText().toUpperCase()).append(" ");
                }
                String textoFilaStr = textoFila.toString();
                if (textoFilaStr.contains("NOMBREALUMNO") || textoFilaStr.contains("APELLIDOSALUMNO") || textoFilaStr.contains("DNIALUMNO")) {
                    tablaAlumnos = table;
                    indiceFilaModelo = r;
                    break;
                }
            }
            // The inner break exits only the row loop; this check also stops the table loop, so
            // the first match in the document wins.
            if (tablaAlumnos != null) break;
        }

        if (tablaAlumnos == null) {
            System.err.println("  -> ❌ ERROR DOCUMENTAL: No se encontró la tabla de alumnos con las llaves {{nombreAlumno}} en tu anexo_4.docx");
            return;
        }

        System.out.println("  🎯 Tabla NoSQL localizada. Fila molde detectada en índice: [" + indiceFilaModelo + "]");

        List<Alumno> listaAlumnos = dto.getAlumnos();
        // With no students the method returns before removeRow at the end, so the template row
        // stays in the table.
        if (listaAlumnos == null || listaAlumnos.isEmpty()) {
            System.out.println("  -> ⚠️ ALERTA NO-SQL: El array 'alumnos' llegó vacío a este Anexo 4.");
            System.out.println("🔍 =====================================================\n");
            return;
        }

        XWPFTableRow filaEstiloModelo = tablaAlumnos.getRow(indiceFilaModelo);
        int totalColumnasModelo = filaEstiloModelo.getTableCells().size();
        // New rows go directly below the template row and advance one by one, keeping list order.
        // For example, with the template at index 1 and three students, rows are inserted at 2, 3
        // and 4; removing index 1 afterwards leaves the students at 1 to 3.
        int filaDestinoActual = indiceFilaModelo + 1; 
        // Numbering starts at 1 and, like the row index, advances only for non-null students, so
        // null entries leave no gaps.
        int numeroSecuencial = 1;

        System.out.println("  -> 👥 Insertando ráfaga masiva tabular de estudiantes. Total a inyectar: " + listaAlumnos.size());

        for (Alumno alu : listaAlumnos) {
            if (alu == null) continue; // Protección extra para evitar NullPointerException si la lista tiene huecos vacíos (null)
            
            System.out.println("     ├─ Escribiendo Fila [" + filaDestinoActual + "]: " + alu.getNombre() + " " + alu.getApellidos());
            // The inserted row starts without cells, which is why every column is created in the
            // loop below.
            XWPFTableRow filaTrabajo = tablaAlumnos.insertNewTableRow(filaDestinoActual);

            // Copia de las propiedades de fila de la fila modelo
            if (filaTrabajo.getCtRow() != null && filaEstiloModelo.getCtRow() != null) {
                filaTrabajo.getCtRow().setTrPr(filaEstiloModelo.getCtRow().getTrPr());
            }

            // The column count comes from the template row, so each student row gets exactly as
            // many cells as the template.
            for (int i = 0; i < totalColumnasModelo; i++) {
                XWPFTableCell celdaModelo = filaEstiloModelo.getCell(i);
                XWPFTableCell celdaNueva = filaTrabajo.createCell();

                if (celdaModelo != null && celdaModelo.getCTTc() != null && celdaNueva.getCTTc() != null && celdaModelo.getCTTc().getTcPr() != null) {
                    // Cell properties such as width, borders and shading are deep-copied with
                    // copy(), so each new cell owns its own tcPr.
                    celdaNueva.getCTTc().setTcPr((CTTcPr) celdaModelo.getCTTc().getTcPr().copy());
                }

                // EXTRACCIÓN DE FUENTE DE LA CELDA MODELO
                String textoOriginalEtiqueta = (celdaModelo != null) ? celdaModelo.getText().trim() : "";
                
                // These defaults (Arial, size 10, no colour, regular) apply when the template cell
                // has no run. Otherwise the first run of the first paragraph overrides each
                // attribute it defines, and a getFontSize of -1 means no explicit size, so 10
                // stays.
                String fuente = "Arial";
                int tamano = 10;
                String color = null;
                boolean esNegrita = false;
                boolean esCursiva = false;

                if (celdaModelo != null && !celdaModelo.getParagraphs().isEmpty() && !celdaModelo.getParagraphs().get(0).getRuns().isEmpty()) {
                    XWPFRun runModelo = celdaModelo.getParagraphs().get(0).getRuns().get(0);
                    if (runModelo.getFontFamily() != null) fuente = runModelo.getFontFamily();
                    if (runModelo.getFontSize() != -1) tamano = runModelo.getFontSize();
                    if (runModelo.getColor() != null) color = runModelo.getColor();
                    esNegrita = runModelo.isBold();
                    esCursiva = runModelo.isItalic();
                }

                // Rules are checked in order and the first match decides the cell. The numbering
                // test runs first, so a cell whose text equals Nº or No, or contains "01", is
                // numbered before any placeholder test.
                String valorFinalInyectar = "";

                // REGLA A: Columna Numérica Automática
                if (textoOriginalEtiqueta.equalsIgnoreCase("Nº") || textoOriginalEtiqueta.contains("01") || textoOriginalEtiqueta.equalsIgnoreCase("No")) {
                    // %02d zero-pads the sequence, so student 3 shows as 03 and student 12 as 12.
                    valorFinalInyectar = String.format("%02d", numeroSecuencial);
                }
                // REGLA B: Mapeo de Datos Dinámicos de MongoDB
                else if (textoOriginalEtiqueta.contains("{{nombreAlumno}}")) {
                    valorFinalInyectar = alu.getNombre();
                } 
                else if (textoOriginalEtiqueta.contains("{{apellidosAlumno}}")) {
                    valorFinalInyectar = alu.getApellidos();
                } 
                else if (textoOriginalEtiqueta.contains("{{dniAlumno}}")) {
                    valorFinalInyectar = alu.getDni();
                } 
                // Soportamos ambos formatos por si hay un typo en el Word
                else if (textoOriginalEtiqueta.contains("{{fechaNacimientoAlumno}}") || textoOriginalEtiqueta.contains("{{echaNacimientoAlumo}}")) {
                    valorFinalInyectar = alu.getFechaNacimiento();
                } 
                else if (textoOriginalEtiqueta.contains("{{codigoCurso}}")) {
                    valorFinalInyectar = alu.getCodigoCurso();
                } 
                else if (textoOriginalEtiqueta.contains("{{fechaInicioAlumno}}")) {
                    // Date fields are formatted with FORMATTER and become empty text when null,
                    // whereas the two hour counts below fall back to "0".
                    valorFinalInyectar = alu.getFechaInicio() != null ? alu.getFechaInicio().format(FORMATTER) : "";
                } 
                else if (textoOriginalEtiqueta.contains("{{fechaFinAlumno}}")) {
                    valorFinalInyectar = alu.getFechaFin() != null ? alu.getFechaFin().format(FORMATTER) : "";
                } 
                else if (textoOriginalEtiqueta.contains("{{diasSemanaAlumno}}")) {
                    valorFinalInyectar = alu.getDiasSemana();
                } 
                else if (textoOriginalEtiqueta.contains("{{horaInicioAlumno}}")) {
                    valorFinalInyectar = alu.getHoraInicio();
                } 
                else if (textoOriginalEtiqueta.contains("{{horaFinAlumno}}")) {
                    valorFinalInyectar = alu.getHoraFin();
                } 
                else if (textoOriginalEtiqueta.contains("{{horasSemanaAlumno}}")) {
                    valorFinalInyectar = alu.getHorasSemanales() != null ? String.valueOf(alu.getHorasSemanales()) : "0";
                } 
                else if (textoOriginalEtiqueta.contains("{{totalHorasAlumno}}")) {
                    valorFinalInyectar = alu.getTotalHorasFormacion() != null ? String.valueOf(alu.getTotalHorasFormacion()) : "0";
                } 
                // REGLA C: Si la celda no tiene llaves (ej: celdas vacías o textos estáticos), pasa intacta
                else {
                    // The trimmed template text is repeated on every student row. Text from
                    // several paragraphs ends up in one run of one paragraph.
                    valorFinalInyectar = textoOriginalEtiqueta;
                }

                // Escritura del valor en la celda nueva con el formato de la celda modelo
                XWPFParagraph parrafo;
                // The cell's first paragraph is reused when present and one is added otherwise, so
                // the value always lands in the first paragraph.
                if (!celdaNueva.getParagraphs().isEmpty()) {
                    parrafo = celdaNueva.getParagraphs().get(0);
                } else {
                    parrafo = celdaNueva.addParagraph();
                }

                if (celdaModelo != null && !celdaModelo.getParagraphs().isEmpty()) {
                    // Alignment comes from the template cell's first paragraph. The existing runs
                    // are then removed so the value is written as a single run.
                    parrafo.setAlignment(celdaModelo.getParagraphs().get(0).getAlignment());
                }
                while (!parrafo.getRuns().isEmpty()) parrafo.removeRun(0);

                // The font attributes taken from the template's first run apply to the whole
                // value, and a null field value is written as empty text.
                XWPFRun nuevoRun = parrafo.createRun();
                nuevoRun.setText(valorFinalInyectar != null ? valorFinalInyectar : "");
                nuevoRun.setFontFamily(fuente);
                nuevoRun.setFontSize(tamano);
                if (color != null) nuevoRun.setColor(color);
                nuevoRun.setBold(esNegrita);
                nuevoRun.setItalic(esCursiva);
            }

            // Both counters advance only after a student row has been written.
            filaDestinoActual++;
            numeroSecuencial++;
        }

        // All inserted rows sit below the template, so its index is unchanged and removing it
        // drops only the placeholder row.
        if (tablaAlumnos.getRows().size() > indiceFilaModelo) {
            tablaAlumnos.removeRow(indiceFilaModelo);
            System.out.println("  -> 🧼 Fila modelo de etiquetas removida del Word final de forma exitosa.");
        }
        
        System.out.println("🔍 =====================================================\n");
    }
    
    /**
     * Whitespace-only input becomes an empty string, just like null.
     */
    private String desinfectar(String valor) {
        return valor != null ? valor.trim() : "";
    }
}
