/*
 * Immutable record grouping a Convenio, document type and template strings, and a base directory.
 */
package com.lanromex.fctmongo.dto;

import com.lanromex.fctmongo.entity.Convenio;

import java.nio.file.Path;

public record GenerarDocumentoContext(Convenio datos, String tipoDocumento, String plantilla, Path baseDir){}
