export interface Shape {
    area(): number;
}

export class Square implements Shape {
    constructor(readonly side: number) {}
    area(): number {
        return this.side * this.side;
    }
}

export class Cube extends Square {
    area(): number {
        return 6 * super.area();
    }
}
