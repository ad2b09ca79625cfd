/*
 * Handles the ANEXO_9 document type by passing the data-filling step straight to the injected
 * Anexo6Processor.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Anexo9Processor implements AnexoProcessor {

    private final Anexo6Processor anexo6Processor;

    public Anexo9Processor(Anexo6Processor anexo6Processor) {
        this.anexo6Processor = anexo6Processor;
    }

    @Override public String getTipoDocumento() { return "ANEXO_9"; }

    /**
     * Nothing specific to ANEXO_9 is added; the map ends up as Anexo6Processor leaves it.
     */
    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        anexo6Processor.procesarDatosEspecificos(ctx, data);
    }
}
