/*
 * Each processor reports its document-type key and writes that type's entries into a
 * caller-supplied map.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;

import java.util.Map;

public interface AnexoProcessor {
    String getTipoDocumento();
    void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data);
}
