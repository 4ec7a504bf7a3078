package com.selreria.sdk.gamesdk.core.mvc;

/**
 * A module's controller: holds its model and its service, and gives the service the model.
 */
public class BaseController {
    private BaseModel model;
    private BaseService service;

    public BaseModel setModel(BaseModel model) {
        this.model = model;
        if (service != null) {
            service.setModel(model);
        }
        return model;
    }

    public BaseService setService(BaseService service) {
        this.service = service;
        service.setModel(model);
        return service;
    }
}
