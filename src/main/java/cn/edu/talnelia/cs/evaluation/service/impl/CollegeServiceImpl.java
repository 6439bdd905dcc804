/*
 * Thin service over the college, user and course mappers. Reads, inserts, updates and deletes pass
 * straight to the college mapper, and create and update hand back the same object they were given.
 * hasRelatedData reports whether any user or course still points at a college.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.service.CollegeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CollegeServiceImpl implements CollegeService {

    @Autowired
    private CollegeMapper collegeMapper;
    
    @Autowired
    private UserMapper userMapper;
    
    @Autowired
    private CourseMapper courseMapper;

    @Override
    public List<CollegeDAO> getAllColleges() {
        return collegeMapper.selectAll();
    }

    @Override
    public CollegeDAO getCollegeById(Long id) {
        return collegeMapper.selectById(id);
    }

    @Override
    public CollegeDAO createCollege(CollegeDAO college) {
        collegeMapper.insert(college);
        return college;
    }

    @Override
    public CollegeDAO updateCollege(CollegeDAO college) {
        collegeMapper.updateById(college);
        return college;
    }

    @Override
    public void deleteCollege(Long id) {
        // This deletes unconditionally and does not call hasRelatedData, so a caller that wants to
        // block deletion of a referenced college must check first.
        collegeMapper.deleteById(id);
    }

    
    /**
     * The course count is queried only when no user matches, because of the short-circuit. Zero on
     * both counts means nothing references the college.
     */
    @Override
    public boolean hasRelatedData(Long collegeId) {
        // 检查是否有关联的用户或课程
        return userMapper.countByCollegeId(collegeId) > 0 || courseMapper.countByCourseCollegeId(collegeId) > 0;
    }
}
