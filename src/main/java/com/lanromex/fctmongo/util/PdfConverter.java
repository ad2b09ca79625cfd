package com.lanromex.fctmongo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

/**
 * Convierte un .docx ya escrito en disco a PDF con el conversor de XDocReport.
 */
public final class PdfConverter {

    private PdfConverter() {
    }

    /**
     * Escribe el PDF junto al .docx (mismo nombre, extensión .pdf) y devuelve su ruta.
     */
    public static Path convertirDocxAPdf(Path docx) throws IOException {
        String nombre = docx.getFileName().toString().replaceFirst("(?i)\\.docx$", "") + ".pdf";
        Path pdf = docx.resolveSibling(nombre);
        try (InputStream in = Files.newInputStream(docx);
             XWPFDocument documento = new XWPFDocument(in);
             OutputStream out = Files.newOutputStream(pdf)) {
            fr.opensagres.poi.xwpf.converter.pdf.PdfConverter.getInstance().convert(documento, out, PdfOptions.create());
        }
        return pdf;
    }
}
