package com.lanromex.fctmongo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FctmongoApplication {

    public static void main(String[] args) {
        SpringApplication.run(FctmongoApplication.class, args);
    }

}
