package com.lanromex.fctmongo.controller;

import com.lanromex.fctmongo.dto.GenerarDocumentoContext;
import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.entity.Documento;
import com.lanromex.fctmongo.repository.ConvenioRepository;
import com.lanromex.fctmongo.service.ConvenioMigrationService;
import com.lanromex.fctmongo.service.ConvenioService;
import com.lanromex.fctmongo.service.DocumentoService;
import com.lanromex.fctmongo.service.EmailService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequestMapping("/api/convenios")
@CrossOrigin(origins = "*")
public class ConvenioController {

    private final ConvenioService convenioService;
    private final ConvenioRepository convenioRepository;

    private final ConvenioMigrationService convenioMigrationService;

    private final EmailService emailService;

    private final DocumentoService documentoService;

    // Spring Boot inyectará automáticamente los servicios aquí
    public ConvenioController(ConvenioService convenioService, ConvenioMigrationService convenioMigrationService, ConvenioRepository convenioRepository, EmailService emailService, DocumentoService documentoService) {
        this.convenioService = convenioService;
        this.convenioMigrationService = convenioMigrationService;
        this.convenioRepository = convenioRepository;
        this.emailService = emailService;
        this.documentoService = documentoService;
    }

    @GetMapping("/siguiente-numero-acuerdo")
    public ResponseEntity<String> obtenerSiguienteNumeroAcuerdo() {
        try {
            // 1. Traemos los códigos existentes óptimamente
            List<Convenio> convenios = convenioRepository.findAllNumeroAcuerdoOnly();

            int maxSecuencial = 0; // Empezaremos contando desde 0

            for (Convenio c : convenios) {
                if (c.getNumeroAcuerdo() != null) {
                    try {
                        String codigo = c.getNumeroAcuerdo().trim();

                        /* Tu formato es "X-CM" (Ejemplo: "2-CM").
                         * Usamos split("-") para separar el número del sufijo fijo.
                         */
                        String[] partes = codigo.split("-");

                        if (partes.length > 0) {
                            int numeroVal = Integer.parseInt(partes[0].trim());
                            if (numeroVal > maxSecuencial) {
                                maxSecuencial = numeroVal;
                            }
                        }
                    } catch (Exception e) {
                        // Si hay algún dato antiguo que no sigue este patrón, se ignora de forma segura.
                    }
                }
            }

            // 2. Calculamos el próximo número y le concatenamos tu formato fijo "-CM"
            int siguienteNumero = maxSecuencial + 1;
            String nuevoCodigo = siguienteNumero + "-CM";

            return ResponseEntity.ok(nuevoCodigo);

        } catch (Exception e) {
            return new ResponseEntity<>("1-CM", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    @GetMapping("/listar")
    public ResponseEntity<Page<Convenio>> listarConvenios(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(required = false) String texto) {

        // Definimos que queremos pedir los elementos de 10 en 10
        Pageable pageable = PageRequest.of(page, 10);

        Page<Convenio> paginaConvenios;

        if (texto != null && !texto.trim().isEmpty()) {
            String filtro = texto.trim();

            // 1. Buscamos primero por NÚMERO DE ACUERDO
            paginaConvenios = convenioRepository.findByNumeroAcuerdoContainingIgnoreCase(filtro, pageable);

            // 2. Si no encontró nada por número, buscamos por NOMBRE DE EMPRESA embebido
            if (paginaConvenios.getTotalElements() == 0) {
                paginaConvenios = convenioRepository.findByEmpresa_NombreContainingIgnoreCase(filtro, pageable);
            }

            // 3. Por último, si tampoco encontró nada, probamos con el campo plano de CURSO ACADÉMICO
            if (paginaConvenios.getTotalElements() == 0) {
                paginaConvenios = convenioRepository.findByCursoAcademicoContainingIgnoreCase(filtro, pageable);
            }

        } else {
            // SIN BUSCADOR: Carga normal paginada de todos los convenios de la base de datos
            paginaConvenios = convenioRepository.findAll(pageable);
        }

        return ResponseEntity.ok(paginaConvenios);
    }
    // 1. Obtenemos el detalle de un convenio por su ID
    @GetMapping("/{id}")
    public ResponseEntity<Convenio> obtenerPorId(@PathVariable String id) {
        return convenioRepository.findById(id)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }
    // 2. Guardamos el convenio inicial
    @PostMapping
    public ResponseEntity<?> crearConvenio(@RequestBody Convenio convenio) {
        try {
            // 1. Verificación de duplicados
            if (convenio.getNumeroAcuerdo() != null) {
                String numeroLimpio = convenio.getNumeroAcuerdo().trim();
                if (convenioRepository.existsByNumeroAcuerdo(numeroLimpio)) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body("El número de acuerdo ya existe.");
                }
                convenio.setNumeroAcuerdo(numeroLimpio);
            }

            convenio.setEstado("PENDIENTE_APROBACION");
            convenio.setId(null);

            Convenio convenioGuardado = convenioRepository.save(convenio);

            // 2. INTENTO PROTEGIDO de envío de email (si falla no crashea la BD)
            try {
                // Extraemos los bytes en memoria del borrador del convenio
                byte[] pdfBytes = documentoService.obtenerBytesBorradorConvenio(convenioGuardado.getId());

                if (pdfBytes != null) {
                    String empresaNombre = (convenioGuardado.getEmpresa() != null)
                            ? convenioGuardado.getEmpresa().getNombre() : "Sin Empresa";

                    // Se pasa la dirección de email vacía
                    emailService.enviarSolicitudAprobacion(convenioGuardado.getNumeroAcuerdo(), empresaNombre, pdfBytes, "", "convenio");
                }
            } catch (Exception ex) {
                System.err.println("⚠️ Convenio guardado pero falló la cola de email: " + ex.getMessage());
            }

            // 3. El JSON de respuesta sale garantizado al frontend regardless del correo
            return new ResponseEntity<>(convenioGuardado, HttpStatus.CREATED);

        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    // 3. Actualizamos un convenio existente
    @PutMapping("/{id}")
    public ResponseEntity<Convenio> actualizarConvenio(@PathVariable String id, @RequestBody Convenio convenio) {
        convenio.setId(id);
        // Guardamos el contenedor completo a través de la capa de servicio
        Convenio actualizado = convenioService.guardar(convenio);
        actualizado.sincronizarCamposPlanosTemplate();
        return ResponseEntity.ok(actualizado);
    }

    // 4. Listado general de convenios
    @GetMapping
    public ResponseEntity<List<Convenio>> obtenerTodos() {
        return ResponseEntity.ok(convenioService.obtenerTodos());
    }

    // 5. Eliminar un convenio
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminarConvenio(@PathVariable String id) {
        convenioService.eliminar(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/detalles-completos")
    public ResponseEntity<List<Convenio>> listarConDetalles() {
        List<Convenio> listaConvenios = convenioService.obtenerConveniosConDetalles();
        return ResponseEntity.ok(listaConvenios);
    }

    @GetMapping("/alumno/{alumnoId}")
    public ResponseEntity<Convenio> obtenerConvenioPadreDeAlumno(@PathVariable String alumnoId) {
        System.out.println("🔍 [ConvenioController] Localizando acuerdo directo para el Alumno ID: " + alumnoId);

        Convenio convenio = convenioService.obtenerConvenioPorAlumnoEmbebido(alumnoId);

        if (convenio == null) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(convenio);
    }

    @GetMapping("/alumnos")
    public ResponseEntity<List<Alumno>> listarTodosLosAlumnosEmbebidos() {
        System.out.println("🔍 [ConvenioController] Extrayendo ráfaga global de alumnos desde los convenios NoSQL...");

        List<Alumno> listaGlobalAlumnos = convenioService.extraerAlumnosDeTodosLosConvenios();

        System.out.println("-> Total alumnos localizados en la base de datos: " + listaGlobalAlumnos.size());
        return ResponseEntity.ok(listaGlobalAlumnos);
    }
    @GetMapping("/validar/{numeroAcuerdo}")
    @ResponseBody
    public String validarConvenioPorNumeroAcuerdo(@PathVariable String numeroAcuerdo) {
        try {
            // Buscamos el convenio exacto mediante tu ConvenioRepository en MongoDB
            Optional<Convenio> convenioOpt = convenioRepository.findByNumeroAcuerdo(numeroAcuerdo.trim());

            // El número se escapa antes de insertarlo en el HTML
            String numeroSeguro = HtmlUtils.htmlEscape(numeroAcuerdo);

            if (convenioOpt.isPresent()) {
                Convenio convenio = convenioOpt.get();

                // 🛡️ Evitar validar dos veces lo mismo
                if ("APROBADO".equals(convenio.getEstado())) {
                    return "<div style='text-align:center; margin-top:50px; font-family:sans-serif;'>" +
                            "<h2>📋 Aviso del Sistema</h2>" +
                            "<p>El convenio con Nº Acuerdo " + numeroSeguro + " ya había sido aprobado previamente.</p>" +
                            "</div>";
                }

                // Cambiamos el estado en memoria y persistimos el cambio en MongoDB
                convenio.setEstado("APROBADO");
                convenioRepository.save(convenio);

                return "<div style='text-align:center; margin-top:50px; font-family:sans-serif; color: #155724; background-color: #d4edda; padding: 20px; border-radius: 5px; max-width: 500px; margin-left: auto; margin-right: auto; border: 1px solid #c3e6cb;'>" +
                        "<h2>✅ Convenio Autorizado</h2>" +
                        "<p>El acuerdo de prácticas <b>" + numeroSeguro + "</b> ha sido validado con éxito.</p>" +
                        "<small style='color: #6c757d;'>El estado ha sido actualizado en la base de datos de MongoDB.</small>" +
                        "</div>";

            } else {
                return "<h2 style='text-align:center; color:red; margin-top:50px;'>❌ Error: No se encontró ningún convenio con el Nº Acuerdo: " + numeroSeguro + "</h2>";
            }
        } catch (Exception e) {
            return "<h2>❌ Error interno al procesar la aprobación: " + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())) + "</h2>";
        }
    }

    @PostMapping("/migrar")
    public ResponseEntity<Convenio> migrarConvenioCompleto(@RequestBody Convenio dto) {
        Convenio resultado = convenioMigrationService.procesarYGuardarConvenio(dto);
        return new ResponseEntity<>(resultado, HttpStatus.CREATED);
    }
    // Endpoint para descargar el Anexo V Global con todos los alumnos del centro
    @GetMapping("/anexo/macro-global/5")
    public ResponseEntity<byte[]> descargarAnexoVMacroGlobal() {
        try {
            // 1. Traemos todos los convenios existentes en el centro
            List<Convenio> todosLosConvenios = convenioRepository.findAll();

            // 2. Creamos un convenio virtual en memoria para el generador
            Convenio macroConvenio = new Convenio();

            // 3. Extraemos los alumnos de todos los convenios y los juntamos
            List<Alumno> alumnosGlobales = new ArrayList<>();
            for (Convenio c : todosLosConvenios) {
                if (c.getAlumnos() != null) {
                    alumnosGlobales.addAll(c.getAlumnos());
                }
            }

            // 4. Rellenamos el objeto virtual
            macroConvenio.setAlumnos(alumnosGlobales);
            macroConvenio.setNumeroAcuerdo("GLOBAL-CENTRO");
            // El curso académico se toma del primer convenio de la lista
            macroConvenio.setCursoAcademico(todosLosConvenios.isEmpty() ? "-" : todosLosConvenios.get(0).getCursoAcademico());

            // 5. Sincronizamos los campos planos de la plantilla
            macroConvenio.sincronizarCamposPlanosTemplate();

            // --- ARMAMOS EL CONTEXTO PARA EL DOCUMENT SERVICE ---
            String nombrePlantilla = "anexo_5_macro_global.docx";

            // Directorio temporal del sistema como ruta base
            Path baseDir = Paths.get(System.getProperty("java.io.tmpdir"));

            // 1. Empaquetamos con la clase contenedor de 4 argumentos
            // 2. Fijamos "ANEXO_5_GLOBAL" como tipo de documento
            GenerarDocumentoContext ctx = new GenerarDocumentoContext(macroConvenio, "ANEXO_5_GLOBAL", nombrePlantilla, baseDir);

            // 3. Llamamos ÚNICAMENTE a tu DocumentoService genérico
            Documento documento = documentoService.generarDocumento(ctx);

            if (documento == null) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
            }

            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=\"Anexo_V_Global_Centro.pdf\"")
                    .header("Content-Type", "application/pdf")
                    .body(documento.getBytes());

        } catch (Exception e) {
            System.err.println("❌ Error en el macro-procesamiento del Anexo V Global: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
