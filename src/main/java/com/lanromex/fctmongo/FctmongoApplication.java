/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package, and turns on asynchronous method execution.
 */
package com.lanromex.fctmongo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class FctmongoApplication {

    public static void main(String[] args) {
        SpringApplication.run(FctmongoApplication.class, args);
    }

}
