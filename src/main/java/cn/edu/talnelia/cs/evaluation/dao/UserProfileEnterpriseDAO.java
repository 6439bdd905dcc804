package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 企业画像实体
 */
@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileEnterpriseDAO {
    
    /**
     * 用户ID
     */
    private Long userId;
    
    /**
     * 企业简介
     */
    private String enterpriseProfile;
    
    /**
     * 企业网址
     */
    private String enterpriseUrl;
}
