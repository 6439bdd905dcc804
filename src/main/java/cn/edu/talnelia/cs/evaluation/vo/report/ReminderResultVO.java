/*
 * Reports two integer counts, successes and skips, with Lombok accessors, a builder and
 * constructors.
 */
package cn.edu.talnelia.cs.evaluation.vo.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReminderResultVO {
    
    private int successCount;
    private int skipCount;
}
