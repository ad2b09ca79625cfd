/*
 * A thin service over EmpresaRepository that saves, lists, fetches, deletes and pages companies,
 * and checks whether a CIF exists. Each method is a single repository call.
 */
package com.lanromex.fctmongo.service;

import com.lanromex.fctmongo.entity.Empresa;
import com.lanromex.fctmongo.repository.EmpresaRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class EmpresaService {

    private final EmpresaRepository empresaRepository;

    public EmpresaService(EmpresaRepository empresaRepository) {
        this.empresaRepository = empresaRepository;
    }

    /**
     * Spring Data save inserts when the id is null and otherwise writes over the stored record
     * with that id.
     */
    public Empresa guardar(Empresa empresa) {
        return empresaRepository.save(empresa);
    }

    public List<Empresa> obtenerTodas() {
        return empresaRepository.findAll();
    }

    public Empresa obtenerPorId(String id) {
        // An unknown id gives null, which the controller answers with 404.
        return empresaRepository.findById(id).orElse(null);
    }

    public void eliminar(String id) {
        empresaRepository.deleteById(id);
    }

    /**
     * Pages are zero-based with ten companies each, so page 2 returns items 21 to 30. A negative
     * page makes PageRequest.of throw IllegalArgumentException.
     */
    public Page<Empresa> obtenerEmpresasPaginadas(int page) {
        Pageable pageable = 
            PageRequest.of(page, 10);
        return empresaRepository.findAll(pageable); 
    }
    
    /**
     * True when any stored company has exactly this cif.
     */
    public boolean existePorCif(String cif) {
        return empresaRepository.existsByCif(cif);
    }
}
