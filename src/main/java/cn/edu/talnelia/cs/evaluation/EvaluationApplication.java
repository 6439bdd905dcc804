/*
 * Starts the Spring Boot application, with component scanning and auto-configuration rooted at
 * this package and with scheduled tasks enabled.
 */
package cn.edu.talnelia.cs.evaluation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class EvaluationApplication {

    public static void main(String[] args) {
        SpringApplication.run(EvaluationApplication.class, args);
    }
}
