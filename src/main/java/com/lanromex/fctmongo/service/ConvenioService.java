package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.Alumno;
import com.lanromex.fctmongo.entity.Convenio;
import com.lanromex.fctmongo.repository.ConvenioRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class ConvenioService {

    private final ConvenioRepository convenioRepository;

    private final MongoTemplate mongoTemplate;
    public ConvenioService(ConvenioRepository convenioRepository, MongoTemplate mongoTemplate) {
        this.convenioRepository = convenioRepository;
        this.mongoTemplate = mongoTemplate;
    }

    public Convenio guardar(Convenio convenio) {
        return convenioRepository.save(convenio);
    }

    public Convenio obtenerPorId(String id) {
        return convenioRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Convenio no encontrado con ID: " + id));
    }

    public List<Convenio> obtenerTodos() {
        return convenioRepository.findAll();
    }
    public org.springframework.data.domain.Page<Convenio> obtenerConveniosPaginados(int pagina) {
        // The page number is zero-based and the page size is fixed at 10. A negative page number
        // makes PageRequest.of throw IllegalArgumentException.
        org.springframework.data.domain.Pageable pageable = org.springframework.data.domain.PageRequest.of(pagina, 10);
        return convenioRepository.findAll(pageable);
    }

    public void eliminar(String id) {
        convenioRepository.deleteById(id);
    }
    /**
     * Returns null instead of throwing when the ID is unknown, unlike obtenerPorId.
     */
    public Convenio obtenerConvenioConDetallesPorId(String convenioId) {
        // Al usar Mongo, los datos ya vienen completos en el objeto único
        return convenioRepository.findById(convenioId).orElse(null);
    }

    public List<Convenio> obtenerConveniosConDetalles() {
        return convenioRepository.findAll();
    }
    public Convenio obtenerConvenioConPlanFormacionAnexo6(String convenioId) {
        return convenioRepository.findById(convenioId).orElse(null);
    }
    // ✅ Obtiene el acuerdo usando una consulta directa a la colección
    public Convenio obtenerConvenioPorAlumnoEmbebido(String alumnoId) {
        System.out.println("🔍 [MONGO] Buscando acuerdo directo en el array de alumnos para ID: " + alumnoId);

        // Convertimos a ObjectId oficial si el ID es válido, o usamos el String directamente si es raro
        Object idAlumnoBusqueda = org.bson.types.ObjectId.isValid(alumnoId) ? new org.bson.types.ObjectId(alumnoId) : alumnoId;

        // Construimos la consulta inteligente de MongoDB: "Busca el convenio donde el _id coincida dentro del array alumnos"
        org.springframework.data.mongodb.core.query.Query query = org.springframework.data.mongodb.core.query.Query.query(
                org.springframework.data.mongodb.core.query.Criteria.where("alumnos._id").is(idAlumnoBusqueda)
        );

        // Disparamos la búsqueda directa en la colección de convenios
        return mongoTemplate.findOne(query, Convenio.class, "convenios");
    }
    /**
     * Returns a raw list of every embedded alumno across all convenios, in convenio order. An
     * alumno embedded in two convenios appears twice.
     */
    public List<Alumno> extraerAlumnosDeTodosLosConvenios() {
        List<Alumno> todosLosAlumnos = new ArrayList<>();
        List<Convenio> todosLosConvenios = convenioRepository.findAll();

        for (Convenio conv : todosLosConvenios) {
            if (conv.getAlumnos() != null && !conv.getAlumnos().isEmpty()) {
                // En MongoDB, 'conv.getAlumnos()' ya devuelve los alumnos embebidos en el convenio
                todosLosAlumnos.addAll(conv.getAlumnos());
            }
        }
        return todosLosAlumnos;
    }
}
