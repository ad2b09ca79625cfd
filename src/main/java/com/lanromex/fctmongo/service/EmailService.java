/*
 * Builds and sends one HTML approval email for a generated document. The subject and heading come
 * from the document type and the agreement number, and two links carry documentoId to the approve
 * and reject endpoints. The PDF bytes are attached, and escaparHtml escapes every value placed in
 * the body. Any exception while building or sending is caught and only logged, so the caller gets
 * no sign of failure.
 */
package com.lanromex.fctmongo.service;

import jakarta.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EmailService {
    
    /**
     * Field injection; the sender creates the MimeMessage that the helper fills and later sends
     * it.
     */
    @Autowired
    private JavaMailSender mailSender;

    // Spring ejecuta este envío en un hilo secundario.
    @Async 
    public void enviarSolicitudAprobacion(String numeroAcuerdo, String nombreEmpresa, byte[] pdfBytes, String documentoId, String tipoDocumento) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // The true flag makes the message multipart, which addAttachment below needs. UTF-8
            // covers accented text and the emoji in the subject.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            // Limpiamos el texto: "CONVENIO_MARCO" se convierte en "CONVENIO MARCO"
            String tipoFormateado = tipoDocumento.toUpperCase().replace("_", " ");
            
            String asunto = "📋 Circuito de Aprobación: " + tipoFormateado + " - Acuerdo " + numeroAcuerdo;
            String tituloEncabezado = "Revisión de " + tipoFormateado + " de Prácticas FCT";

            helper.setTo("revisor@centro-educativo.example");
            helper.setSubject(asunto);

            // Enlaces directos a tus endpoints del controlador
            String enlaceAprobar = "http://localhost:8080/api/documentos/validar/aprobar/" + documentoId;
            String enlaceRechazar = "http://localhost:8080/api/documentos/validar/rechazar/" + documentoId;

            String cuerpoHtml = "<h3>" + escaparHtml(tituloEncabezado) + "</h3>" +
                    "<p>Se ha generado un nuevo documento que requiere su validación previa:</p>" +
                    "<ul>" +
                    "  <li><b>Tipo de Documento:</b> " + escaparHtml(tipoFormateado) + "</li>" +
                    "  <li><b>Número de Acuerdo:</b> " + escaparHtml(numeroAcuerdo) + "</li>" +
                    "  <li><b>Empresa:</b> " + escaparHtml(nombreEmpresa) + "</li>" +
                    "</ul>" +
                    "<p>Adjunto encontrará el borrador del documento en PDF.</p>" +
                    "<br>" +
                    "<div style='margin-top: 25px; margin-bottom: 25px; font-family: sans-serif;'>" +
                    "  <a href='" + escaparHtml(enlaceAprobar) + "' style='background-color: #198754; color: white; padding: 12px 20px; text-decoration: none; font-weight: bold; border-radius: 4px; display: inline-block; margin-right: 10px;'>" +
                    "     ✅ Aprobar y Autorizar" +
                    "  </a>" +
                    "  <a href='" + escaparHtml(enlaceRechazar) + "' style='background-color: #dc3545; color: white; padding: 12px 20px; text-decoration: none; font-weight: bold; border-radius: 4px; display: inline-block;'>" +
                    "     ❌ Rechazar Documento" +
                    "  </a>" +
                    "</div>" +
                    "<br><p>Saludos cordiales,<br><i>Plataforma de Gestión FCT Centro</i></p>";

            // The true flag sends the body as HTML rather than plain text.
            helper.setText(cuerpoHtml, true);
            
            // Nombre dinámico para el PDF adjunto (ej: CONVENIO_MARCO_AC-2026.pdf)
            String nombreAdjunto = tipoFormateado.replace(" ", "_") + "_" + numeroAcuerdo + ".pdf";
            // ByteArrayResource rejects a null pdfBytes with IllegalArgumentException, which the
            // catch logs.
            helper.addAttachment(nombreAdjunto, new ByteArrayResource(pdfBytes));

            // Sending runs only after the recipient, subject, body and attachment are set; a
            // failure here is also swallowed by the catch.
            mailSender.send(message);
            System.out.println("📧 Correo dinámico [" + tipoFormateado + "] enviado con éxito al Jefe de Estudios.");

        } catch (Exception e) {
            System.err.println("❌ Fallo al despachar el correo de validación dinámico: " + e.getMessage());
        }
    }

    /**
     * Replaces the five HTML-special characters, so "A&B <x>" becomes "A&amp;B &lt;x&gt;". The
     * single quote matters because the links use single-quoted attributes. Null stays null and
     * prints as "null" once concatenated.
     */
    private static String escaparHtml(String texto) {
        if (texto == null) {
            return null;
        }
        // The initial capacity is the input length; escaped characters grow the builder past it.
        StringBuilder sb = new StringBuilder(texto.length());
        for (char c : texto.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
