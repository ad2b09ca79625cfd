/*
 * STAND-IN, not part of the product: a replacement for a MongoDB server and a mail server, which
 * these machines lack. It starts mongo-java-server (in-memory backend, nothing is kept after it
 * stops) on 127.0.0.1:27017 and a GreenMail SMTP server on 127.0.0.1:3025, then prints each mail
 * it receives: recipient, subject, attachment names and sizes, and the links in the body.
 * Start: mvn -f stubs/pom.xml compile exec:java
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

public class ServidoresLocales {

    private static final Pattern ENLACE = Pattern.compile("https?://[^'\"\\s<>]+");

    public static void main(String[] args) throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 27017);
        GreenMail correo = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        correo.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            correo.stop();
            mongo.shutdownNow();
        }));
        System.out.println("MongoDB (memoria) en 127.0.0.1:27017, SMTP en 127.0.0.1:3025. Ctrl+C para parar.");

        int vistos = 0;
        while (true) {
            MimeMessage[] recibidos = correo.getReceivedMessages();
            for (; vistos < recibidos.length; vistos++) {
                imprimir(recibidos[vistos]);
            }
            Thread.sleep(500);
        }
    }

    private static void imprimir(MimeMessage mensaje) throws Exception {
        StringBuilder destinatarios = new StringBuilder();
        for (Address a : mensaje.getAllRecipients()) {
            destinatarios.append(a).append(' ');
        }
        List<String> adjuntos = new ArrayList<>();
        List<String> enlaces = new ArrayList<>();
        recorrer(mensaje, adjuntos, enlaces);
        System.out.println("=== Correo recibido ===");
        System.out.println("Para:     " + destinatarios.toString().trim());
        System.out.println("Asunto:   " + mensaje.getSubject());
        System.out.println("Adjuntos: " + adjuntos);
        System.out.println("Enlaces:  " + enlaces);
    }

    private static void recorrer(Part parte, List<String> adjuntos, List<String> enlaces) throws Exception {
        if (parte.isMimeType("multipart/*")) {
            Multipart multi = (Multipart) parte.getContent();
            for (int i = 0; i < multi.getCount(); i++) {
                recorrer(multi.getBodyPart(i), adjuntos, enlaces);
            }
        } else if (parte.getFileName() != null) {
            adjuntos.add(parte.getFileName() + " (" + parte.getInputStream().readAllBytes().length + " bytes)");
        } else if (parte.isMimeType("text/*")) {
            Matcher m = ENLACE.matcher(parte.getContent().toString());
            while (m.find()) {
                enlaces.add(m.group());
            }
        }
    }
}
