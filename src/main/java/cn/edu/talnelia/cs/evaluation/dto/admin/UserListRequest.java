/*
 * Holds the query for a paged, filtered user list; fastjson maps each snake_case JSON key onto a
 * field, and Lombok generates accessors plus no-arg and all-args constructors.
 */
package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserListRequest {

  @JSONField(name = "page")
  private Integer page;

  @JSONField(name = "page_size")
  private Integer pageSize;

  @JSONField(name = "username")
  private String username;

  @JSONField(name = "full_name")
  private String fullName;

  /**
   * A Boolean wrapper, so an absent key stays null rather than false.
   */
  @JSONField(name = "status")
  private Boolean status;

  @JSONField(name = "role_key")
  private String roleKey;

  @JSONField(name = "college_id")
  private Integer collegeId;

  @JSONField(name = "department_id")
  private Integer departmentId;

  @JSONField(name = "sort_by")
  private String sortBy;

  @JSONField(name = "sort_order")
  private String sortOrder;

  @JSONField(name = "exclude_user_id")
  private Long excludeUserId;

  /**
   * Ids here are Long, unlike the Integer college_id and department_id filters; an absent key
   * leaves the list null, not empty.
   */
  @JSONField(name = "accessible_college_ids")
  private List<Long> accessibleCollegeIds;

  @JSONField(name = "accessible_department_ids")
  private List<Long> accessibleDepartmentIds;

  @JSONField(name = "has_global_permission")
  private Boolean hasGlobalPermission;
}
