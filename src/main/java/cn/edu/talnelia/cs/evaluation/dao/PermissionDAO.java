/*
 * Plain data holder for one permission record, with Lombok generating getters, setters, toString,
 * equality over all four fields and both an empty and an all-fields constructor.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 权限数据访问对象
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PermissionDAO {

    private Long id;

    private String permissionKey;

    private String permissionName;

    private String permissionText;
}
