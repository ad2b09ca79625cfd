/*
 * Handles the ANEXO_8 document type by passing the data-filling step straight to the injected
 * Anexo6Processor.
 */
package com.lanromex.fctmongo.service.processor;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Anexo8Processor implements AnexoProcessor {

    private final Anexo6Processor anexo6Processor; // Reutilizamos

    /**
     * Spring supplies the shared Anexo6Processor bean here.
     */
    public Anexo8Processor(Anexo6Processor anexo6Processor) {
        this.anexo6Processor = anexo6Processor;
    }

    @Override public String getTipoDocumento() { return "ANEXO_8"; }

    /**
     * The context and map are passed unchanged, so ANEXO_8 receives exactly the entries
     * Anexo6Processor writes.
     */
    @Override
    public void procesarDatosEspecificos(GenerarDocumentoContext ctx, Map<String, Object> data) {
        // Delegamos la lógica al de Anexo 6
        anexo6Processor.procesarDatosEspecificos(ctx, data);
    }
}
