/*
 * Starts the whole application on a random HTTP port against an in-memory MongoDB and an
 * in-process GreenMail SMTP server, and gives subclasses JSON helpers over TestRestTemplate. Both
 * servers are static and start in the class initialiser, before Spring builds the context, so
 * servidores can pass their ports in as properties. limpiar runs before every test: it waits for
 * the async executor to go idle, then drops the database and empties the mailboxes, so each test
 * starts from nothing.
 */
package com.lanromex.fctmongo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Arranca la aplicación completa sobre HTTP, con un MongoDB en memoria y un SMTP de GreenMail en el propio proceso.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class PruebaHttpBase {

    /**
     * Static, so one server instance serves every test class loaded in the same JVM.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    static final GreenMail CORREO = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    static {
        MONGO.bind();
        CORREO.start();
    }

    @DynamicPropertySource
    static void servidores(DynamicPropertyRegistry registro) {
        // The database name fct is fixed; the port is read only after bind() has run in the static
        // block.
        registro.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/fct");
        registro.add("spring.mail.host", () -> "127.0.0.1");
        // dynamicPort lets GreenMail choose a free port, so the value is only known at run time.
        registro.add("spring.mail.port", () -> CORREO.getSmtp().getPort());
    }

    @Autowired
    TestRestTemplate http;

    @Autowired
    MongoTemplate mongo;

    final ObjectMapper json = new ObjectMapper();

    @Autowired
    ThreadPoolTaskExecutor tareas;

    @BeforeEach
    void limpiar() throws Exception {
        // Los correos son @Async: se espera a los de la prueba anterior antes de vaciar el buzón
        while (tareas.getActiveCount() > 0 || !tareas.getThreadPoolExecutor().getQueue().isEmpty()) {
            Thread.sleep(50);
        }
        // The drop must come after the wait, or a mail job from the previous test could still be
        // reading data or arrive after the purge.
        mongo.getDb().drop();
        CORREO.purgeEmailFromAllMailboxes();
    }

    /** JSON escrito con comillas simples, para que los cuerpos de las pruebas se lean mejor. */
    JsonNode j(String texto) throws Exception {
        // Every single quote becomes a double quote, so a value that needs an apostrophe cannot be
        // written this way.
        return json.readTree(texto.replace('\'', '"'));
    }

    JsonNode post(String url, Object cuerpo) throws Exception {
        // The response is read as a String and parsed, so any JSON shape can be checked without a
        // typed class.
        return json.readTree(http.postForObject(url, cuerpo, String.class));
    }

    JsonNode get(String url) throws Exception {
        return json.readTree(http.getForObject(url, String.class));
    }

    ResponseEntity<String> put(String url, Object cuerpo) {
        return http.exchange(url, HttpMethod.PUT, new HttpEntity<>(cuerpo), String.class);
    }

    ResponseEntity<String> delete(String url) {
        return http.exchange(url, HttpMethod.DELETE, null, String.class);
    }

    JsonNode empresa(String nombre, String cif) throws Exception {
        // Fixed address and municipality, plus one contact whose name and position appear as
        // representative and position in generated documents.
        return post("/api/empresas", j("{'nombre':'" + nombre + "','cif':'" + cif + "','direccion':'C/ Mayor 1',"
                + "'municipio':'Getafe','contactos':[{'nombre':'Luis Ruiz','cargo':'Gerente'}]}"));
    }
}
