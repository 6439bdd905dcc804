package cn.edu.talnelia.cs.evaluation.dto.admin;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 重置微信绑定请求体（当前无需请求体字段）
 */
@Data
@NoArgsConstructor
public class ResetWxBindRequest {
}
