package com.lanromex.fctmongo.entity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "documentos")
public class Documento {
    @Id
    private String id;
    private String cursoAcademico;
    private String convenioId;
    /**
     * The all-args constructor can still set this to null.
     */
    private List<Alumno> alumnos = new ArrayList<>(); // Acumulador de alumnos
    private String tipo;
    
    // Campos para la vinculación de archivos
    private String nombreFichero;
    private String ruta;
    private String rutaPdf;
    
    private LocalDateTime fechaGeneracion;
    private String estado;

    /**
     * Lee el contenido binario del archivo (priorizando el PDF) desde el disco.
     * @return El array de bytes del fichero, o null si no existe.
     */
    public byte[] getBytes() {
        // Every failure path returns null instead of throwing, so a null result cannot tell a
        // missing path, a missing file and a read error apart.
        try {
            // Priorizamos la lectura del archivo PDF si está presente, si no, leemos el original
            String rutaDestino = (this.rutaPdf != null && !this.rutaPdf.trim().isEmpty()) 
                                 ? this.rutaPdf 
                                 : this.ruta;

            if (rutaDestino == null || rutaDestino.trim().isEmpty()) {
                System.err.println("❌ No se puede leer el archivo: El documento con ID " 
                                    + this.id + " no tiene ninguna ruta guardada.");
                return null;
            }
            
            // A malformed path makes Paths.get throw InvalidPathException, which the catch below
            // turns into null.
            Path path = Paths.get(rutaDestino);
            
            // A file deleted between this check and the read still ends in the catch and yields
            // null.
            if (Files.exists(path)) {
                // Leemos todos los bytes del fichero
                return Files.readAllBytes(path);
            } else {
                System.err.println("❌ Error de almacenamiento: El archivo físico no existe en la ruta: " + rutaDestino);
                return null;
            }
            
        } catch (Exception e) {
            System.err.println("❌ Excepción al leer los bytes del documento PDF: " + e.getMessage());
            return null;
        }
    }
}
